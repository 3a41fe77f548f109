/*
 * Marks a flow as a head by setting the HEAD characteristic when constructed.
 */
package com.mitavan.net;

public class JI_FlowHead extends JI_Flow {

    public JI_FlowHead() {
	_characteristics |= Characteristics.HEAD;
    }

    public String className() {
	return "JI_FlowHead";
    }
}
