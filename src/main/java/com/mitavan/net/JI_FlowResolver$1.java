/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.mitavan.net;

class JI_FlowResolver$1 {
}
