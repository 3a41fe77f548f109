/*
 * Runs table-driven checks of the host-string parsers in JI_FlowResolver and reports the number of
 * failed cases. The static test() method is the entry point. It clears the com.mitavan.ip_versions
 * system property, then runs five case groups in a fixed order. Each case calls one of four
 * helpers: two expect parseHostFamily or parseHostFamilyPort to succeed with a given address,
 * family, hostname flag and port; the other two expect a JI_FlowException with a given code. A
 * failing case prints a FAIL line to stdout and increments the shared static counter; nothing is
 * thrown out to the caller.
 */
package com.mitavan.test;

import com.mitavan.net.JI_FlowException;
import com.mitavan.net.JI_FlowResolver;

class testResolver {
   /**
    * Shared by every instance and every helper, and test() never resets it, so a second call to
    * test() in the same JVM adds to the earlier total.
    */
   public static int failed=0;

   /**
    * Passes only when parseHostFamily throws a JI_FlowException whose code equals flowError. A
    * normal return, a wrong code, or any RuntimeException each count as one failure. shouldBe is
    * only a label printed in the FAIL line.
    */
   void testExceptionParseHostFamily(String hostinfo,
				     int flowError,
				     String shouldBe) {
      try {
	 JI_FlowResolver.parseHostFamily(hostinfo);
	 System.out.println("FAIL testExceptionParseHostFamily " +
			    hostinfo + ":" + shouldBe);
	 failed++;
      } catch (JI_FlowException fe) {
	 if (fe.code != flowError) {
	    // Built only to get the message text for the expected code, so the output shows both texts
	    // side by side; it is never thrown.
	    JI_FlowException fshould = new JI_FlowException(flowError);
	    System.out.println("FAIL testExceptionParseHostFamily " +
			       hostinfo + " " + fe.getMessage() +
			       ", expected " + fshould.getMessage() +
			       ": " + shouldBe);
	    failed++;
	 }
      } catch (RuntimeException fe) {
	 System.out.println("FAIL testExceptionParseHostFamily " +
			    hostinfo + " " + fe.getMessage() +
			    ":" + shouldBe);
	 failed++;
      }
   }

   /**
    * Same three-way check as testExceptionParseHostFamily, but runs the input through the
    * port-aware parser, so a case like "host:65536" can be expected to fail with EBADPORT.
    */
   void testExceptionParseHostFamilyPort(String hostinfo,
					 int flowError,
					 String shouldBe) {
      try {
	 JI_FlowResolver.parseHostFamilyPort(hostinfo);
	 System.out.println("FAIL testExceptionParseHostFamilyPort " +
			    hostinfo + ":" +
			    shouldBe);
	 failed++;
      } catch (JI_FlowException fe) {
	 if (fe.code != flowError) {
	    JI_FlowException fshould = new JI_FlowException(flowError);
	    System.out.println("FAIL testExceptionParseHostFamilyPort " +
			       hostinfo + " " + fe.getMessage() +
			       ", expected " + fshould.getMessage() +
			       ":" + shouldBe);
	    failed++;
	 }
      } catch (RuntimeException fe) {
	 System.out.println("FAIL testExceptionParseHostFamilyPort " +
			    hostinfo + " " + fe.getMessage() +
			    ":"+shouldBe);
	 failed++;
      }
   }

   /**
    * Parses hostinfo and checks the address (ignoring case), the family (by enum identity) and the
    * hostname flag. The checks are chained through ret, so after the first mismatch the later ones
    * are skipped and a single FAIL is counted. For example, "frame:v4" must yield address "frame",
    * IPv4 and hostname true. A thrown exception of either kind prints its stack trace and also
    * counts once.
    */
   void testParseHostFamily(String hostinfo,
			    String addstring,
			    JI_FlowResolver.IPFamily family,
			    boolean hostname) {
      try {
	 // Starts true so the first comparison always runs; each later comparison runs only while
	 // every earlier one has matched.
	 boolean ret = true;
	 JI_FlowResolver.JI_ParsedAddress pi = JI_FlowResolver.parseHostFamily(hostinfo);

	 if (ret == true) {
	    // Case-insensitive so an expected literal such as "FEDC:ba98:..." still matches if the
	    // parser changes letter case.
	    ret = (pi.getAddress().equalsIgnoreCase(addstring));
	 }
	 if (ret == true) {
	    ret = (pi.getFamily() == family);
	 }
	 if (ret == true) {
	    ret = (pi.getIsHostname() == hostname);
	 }
	 if (ret == false) {
	    System.out.println("FAIL testParseHostFamily " + hostinfo);
	    failed++;
	    // Concatenating pi relies on JI_ParsedAddress's toString to show what the parser actually
	    // produced next to the expected values.
	    System.out.println("Parsed result [Expect: " + hostname +","+
			       family + "," + hostinfo + ","+addstring+
			       "]:" + pi);
	 }
      } catch (JI_FlowException e) {
	 e.printStackTrace();
	 failed++;
      } catch (RuntimeException e) {
	 e.printStackTrace();
	 failed++;
      }
   }

   void testParseHostFamilyPort(String hostinfo,
				String addstring,
				Integer port,
				JI_FlowResolver.IPFamily family,
				boolean getport,
				boolean hostname) {
      try {
	 boolean ret = true;
	 JI_FlowResolver.JI_ParsedAddress pi =
	    JI_FlowResolver.parseHostFamilyPort(hostinfo);

	 if (ret == true) {
	    ret = (pi.getAddress().equalsIgnoreCase(addstring));
	 }
	 if (ret == true) {
	    ret = (pi.getFamily() == family);
	 }
	 if (ret == true) {
	    ret = (pi.getIsHostname() == hostname);
	 }
	 // getport guards the port comparison so untagged inputs with no port part pass no matter what
	 // getPort returns.
	 if (ret == true && getport && port != null) {
	    ret = (pi.getPort().intValue() == port.intValue());
	 }
	 if (ret == false) {
	    System.out.println("FAIL testParseHostFamily " + hostinfo);
	    failed++;
	    System.out.println("Parsed result [Expect: P-" + getport + ",H-" +
			       hostname + "," +
			       family + "," + hostinfo + ","+addstring+
			       "," + port + "]:" + pi);
	 }

      } catch (JI_FlowException e) {
	 e.printStackTrace();
	 failed++;
      } catch (RuntimeException e) {
	 e.printStackTrace();
	 failed++;
      }
   }

   /**
    * Dotted-quad literals must parse as IPv4 and not as hostnames. The port-aware parser must
    * split a trailing ":n" off as the port. A ":v4" tag must be removed from the returned address.
    */
   void test_parseV4literals() {
      String hostinfo;

      hostinfo = "10.10.10.10";
      testParseHostFamily(hostinfo, "10.10.10.10", JI_FlowResolver.IPFamily.IPv4, false);

      hostinfo = "1.1.1.1";
      testParseHostFamily(hostinfo, "1.1.1.1", JI_FlowResolver.IPFamily.IPv4, false);

      hostinfo = "100.100.100.100";
      testParseHostFamily(hostinfo, "100.100.100.100", JI_FlowResolver.IPFamily.IPv4, false);

      hostinfo = "12345";
      // Digits without dots are expected as a hostname, not an address literal, but still with
      // family IPv4 under the cleared property.
      testParseHostFamily(hostinfo, "12345", JI_FlowResolver.IPFamily.IPv4, true);

      hostinfo = "10.10.10.10";
      testParseHostFamilyPort(hostinfo, "10.10.10.10", 0, JI_FlowResolver.IPFamily.IPv4, false, false);

      hostinfo = "100.100.100.100";
      testParseHostFamilyPort(hostinfo, "100.100.100.100", 0, JI_FlowResolver.IPFamily.IPv4, false, false);

      hostinfo = "1.1.1.1";
      testParseHostFamilyPort(hostinfo, "1.1.1.1", 0, JI_FlowResolver.IPFamily.IPv4, false, false);

      hostinfo = "10.10.10.10:123";
      testParseHostFamilyPort(hostinfo, "10.10.10.10", 123, JI_FlowResolver.IPFamily.IPv4, true, false);

      // The hostname form of the case at 148; the part after the colon becomes port 678.
      hostinfo = "12345:678";
      testParseHostFamilyPort(hostinfo, "12345", 678, JI_FlowResolver.IPFamily.IPv4,true, true);

      hostinfo = "1.2.3.4:v4";
      testParseHostFamily(hostinfo, "1.2.3.4", JI_FlowResolver.IPFamily.IPv4, false);
   }

   /**
    * IPv6 literals must come back as IPv6 non-hostnames. Scope suffixes "#789" and "%789" stay
    * part of the address. The port-aware parser strips the brackets: "[::]" yields "::".
    */
   void test_parseV6literals() {
      String hostinfo;

       // ipv6 literals

      hostinfo = "ffe0::";
      testParseHostFamily(hostinfo, "ffe0::", JI_FlowResolver.IPFamily.IPv6, false);

      hostinfo = "ffe0::3210";
      testParseHostFamily(hostinfo, "ffe0::3210", JI_FlowResolver.IPFamily.IPv6, false);

      hostinfo = "ffe0::3210#789";
      testParseHostFamily(hostinfo, "ffe0::3210#789", JI_FlowResolver.IPFamily.IPv6, false);

      hostinfo = "ffe0::3210%789";
      testParseHostFamily(hostinfo, "ffe0::3210%789", JI_FlowResolver.IPFamily.IPv6, false);

      hostinfo = "::";
      testParseHostFamily(hostinfo, "::", JI_FlowResolver.IPFamily.IPv6, false);

      // A trailing ":v6" is read as a family tag and removed, even though colons also separate
      // IPv6 groups.
      hostinfo = "dead::beef:v6";
      testParseHostFamily(hostinfo, "dead::beef", JI_FlowResolver.IPFamily.IPv6, false);

      hostinfo = "ffe0::3210";
      testParseHostFamilyPort(hostinfo, "ffe0::3210", 0, JI_FlowResolver.IPFamily.IPv6, false, false);

      hostinfo = "[ffe0::3210]";
      testParseHostFamilyPort(hostinfo, "ffe0::3210", 0, JI_FlowResolver.IPFamily.IPv6, false, false);

      hostinfo = "ffe0::3210#789";
      testParseHostFamilyPort(hostinfo, "ffe0::3210#789", 0, JI_FlowResolver.IPFamily.IPv6, false, false);

      hostinfo = "[ffe0::3210#789]";
      testParseHostFamilyPort(hostinfo, "ffe0::3210#789", 0, JI_FlowResolver.IPFamily.IPv6, false, false);

      hostinfo = "ffe0::3210%789";
      testParseHostFamilyPort(hostinfo, "ffe0::3210%789", 0, JI_FlowResolver.IPFamily.IPv6, false, false);

      hostinfo = "[ffe0::3210%789]";
      testParseHostFamilyPort(hostinfo, "ffe0::3210%789", 0, JI_FlowResolver.IPFamily.IPv6, false, false);

      hostinfo = "::";
      testParseHostFamilyPort(hostinfo, "::", 0, JI_FlowResolver.IPFamily.IPv6, false, false);

      hostinfo = "[::]";
      testParseHostFamilyPort(hostinfo, "::", 0, JI_FlowResolver.IPFamily.IPv6, false, false);

      // Brackets are what allow a port on an IPv6 literal: the text after "]:" becomes port 123.
      hostinfo = "[ffe0::3210]:123";
      testParseHostFamilyPort(hostinfo, "ffe0::3210", 123, JI_FlowResolver.IPFamily.IPv6, true, false);

      hostinfo = "[ffe0::3210#789]:123";
      testParseHostFamilyPort(hostinfo, "ffe0::3210#789", 123, JI_FlowResolver.IPFamily.IPv6, true, false);

      hostinfo = "[ffe0::3210%789]:123";
      testParseHostFamilyPort(hostinfo, "ffe0::3210%789", 123, JI_FlowResolver.IPFamily.IPv6, true, false);

      hostinfo = "[::]:123";
      testParseHostFamilyPort(hostinfo, "::", 123, JI_FlowResolver.IPFamily.IPv6, true, false);

      // Without brackets, a family tag marks where the address ends, so the final ":123" is taken
      // as the port.
      hostinfo = "dead::beef:v6:123";
      testParseHostFamilyPort(hostinfo, "dead::beef", 123, JI_FlowResolver.IPFamily.IPv6, true, false);

      // Without brackets or a tag, the whole string is one address and "123" is its last group, so
      // no port is expected.
      hostinfo = "ffe0::3210:123";
      testParseHostFamilyPort(hostinfo, "ffe0::3210:123", 0, JI_FlowResolver.IPFamily.IPv6, false, false);


      // Full eight-group, compressed, and embedded-dotted-quad forms must all be returned as
      // written, not rewritten into a canonical form.
      hostinfo = "FEDC:BA98:7654:3210:FEDC:BA98:7654:3210";
      testParseHostFamilyPort(hostinfo, "FEDC:BA98:7654:3210:FEDC:BA98:7654:3210", 0, JI_FlowResolver.IPFamily.IPv6, false, false);

      hostinfo = "fedc:ba98:7654:3210:fedc:ba98:7654:3210";
      testParseHostFamilyPort(hostinfo, "fedc:ba98:7654:3210:fedc:ba98:7654:3210", 0, JI_FlowResolver.IPFamily.IPv6, false, false);

       // Mixed case
      hostinfo = "FEDC:ba98:7654:3210:FeDc:BA98:7654:3210";
      testParseHostFamilyPort(hostinfo, "FEDC:ba98:7654:3210:FeDc:BA98:7654:3210", 0, JI_FlowResolver.IPFamily.IPv6, false, false);

      hostinfo = "1080:0:0:0:8:800:200C:417A";
      testParseHostFamilyPort(hostinfo, "1080:0:0:0:8:800:200C:417A", 0, JI_FlowResolver.IPFamily.IPv6, false, false);

      hostinfo = "1080::8:800:200C:417A";
      testParseHostFamilyPort(hostinfo, "1080::8:800:200C:417A", 0, JI_FlowResolver.IPFamily.IPv6, false, false);

      hostinfo = "FF01:0:0:0:0:0:0:101";
      testParseHostFamilyPort(hostinfo, "FF01:0:0:0:0:0:0:101", 0, JI_FlowResolver.IPFamily.IPv6
		     , false, false);

      hostinfo = "FF01::101";
      testParseHostFamilyPort(hostinfo, "FF01::101", 0, JI_FlowResolver.IPFamily.IPv6, false, false);

      hostinfo = "0:0:0:0:0:0:0:1";
      testParseHostFamilyPort(hostinfo, "0:0:0:0:0:0:0:1", 0, JI_FlowResolver.IPFamily.IPv6, false, false);

      hostinfo = "::1";
      testParseHostFamilyPort(hostinfo, "::1", 0, JI_FlowResolver.IPFamily.IPv6, false, false);

      hostinfo = "[::1]";
      testParseHostFamilyPort(hostinfo, "::1", 0, JI_FlowResolver.IPFamily.IPv6, false, false);

      hostinfo = "0:0:0:0:0:0:0:0";
      testParseHostFamilyPort(hostinfo, "0:0:0:0:0:0:0:0", 0, JI_FlowResolver.IPFamily.IPv6, false, false);

      hostinfo = "0:0:0:0:0:0:13.1.68.3";
      testParseHostFamilyPort(hostinfo, "0:0:0:0:0:0:13.1.68.3", 0, JI_FlowResolver.IPFamily.IPv6, false, false);

      hostinfo = "::13.1.68.3";
      testParseHostFamilyPort(hostinfo, "::13.1.68.3", 0, JI_FlowResolver.IPFamily.IPv6, false, false);

      hostinfo = "0:0:0:0:0:FFFF:129.144.52.38";
      testParseHostFamilyPort(hostinfo,
			      "0:0:0:0:0:FFFF:129.144.52.38", 0,
			      JI_FlowResolver.IPFamily.IPv6, false, false);

      hostinfo = "::FFFF:129.144.52.38";
      testParseHostFamilyPort(hostinfo,
			      "::FFFF:129.144.52.38", 0,
			      JI_FlowResolver.IPFamily.IPv6, false, false);
   }   


   /**
    * Names must parse as hostnames. Untagged names take JI_FlowResolver.defaultIPFamily, and
    * explicit tags override it. "*", hyphens and underscores are accepted, and the tag is matched
    * without regard to case ("V6").
    */
   public void test_parseHostNames() {
      String hostinfo;
      hostinfo = "*";
      testParseHostFamily(hostinfo, "*", JI_FlowResolver.defaultIPFamily, true);

      hostinfo = "frame";
      testParseHostFamily(hostinfo, "frame", JI_FlowResolver.defaultIPFamily, true);

      hostinfo = "node.corp.example";
      testParseHostFamily(hostinfo, "node.corp.example", JI_FlowResolver.defaultIPFamily, true);
      hostinfo = "frame:v4";
      testParseHostFamily(hostinfo, "frame", JI_FlowResolver.IPFamily.IPv4, true);
      hostinfo = "frame:v6";
      testParseHostFamily(hostinfo, "frame", JI_FlowResolver.IPFamily.IPv6, true);
      // test port
      hostinfo = "frame";
      testParseHostFamilyPort(hostinfo, "frame", 0, JI_FlowResolver.defaultIPFamily, false, true);
      // getport is true here, so the explicit ":0" must really produce port 0 rather than being
      // ignored.
      hostinfo = "*:0";
      testParseHostFamilyPort(hostinfo, "*", 0, JI_FlowResolver.defaultIPFamily, true, true);
      hostinfo = "*:123";
      testParseHostFamilyPort(hostinfo, "*", 123, JI_FlowResolver.defaultIPFamily, true, true);
      hostinfo = "node.corp.example";
      testParseHostFamilyPort(hostinfo, "node.corp.example", 0, JI_FlowResolver.defaultIPFamily, false, true);
      hostinfo = "frame:v4";
      testParseHostFamilyPort(hostinfo, "frame", 0, JI_FlowResolver.IPFamily.IPv4, false, true);
      hostinfo = "frame:v6";
      testParseHostFamilyPort(hostinfo, "frame", 0, JI_FlowResolver.IPFamily.IPv6, false, true);
      // The combined "v4v6" tag is a valid family in its own right, separate from IPv4 and IPv6.
      hostinfo = "frame:v4v6";
      testParseHostFamilyPort(hostinfo, "frame", 0, JI_FlowResolver.IPFamily.IPv4v6, false, true);
      hostinfo = "frame:123";
      testParseHostFamilyPort(hostinfo, "frame", 123, JI_FlowResolver.defaultIPFamily, true, true);
      hostinfo = "node.corp.example:123";
      testParseHostFamilyPort(hostinfo, "node.corp.example", 123, JI_FlowResolver.defaultIPFamily, true, true);
      hostinfo = "node-corp.example:123";
      testParseHostFamilyPort(hostinfo, "node-corp.example", 123, JI_FlowResolver.defaultIPFamily, true, true);
      hostinfo = "frame:V6:123";
      testParseHostFamilyPort(hostinfo, "frame", 123, JI_FlowResolver.IPFamily.IPv6, true, true);
      hostinfo = "frame_blah:123";
      testParseHostFamilyPort(hostinfo, "frame_blah", 123, JI_FlowResolver.defaultIPFamily, true, true);
      hostinfo = "node_blah.corp.example:123";
      testParseHostFamilyPort(hostinfo, "node_blah.corp.example", 123,
			      JI_FlowResolver.defaultIPFamily, true, true);
      hostinfo = "node-corp_blah.example:123";
      testParseHostFamilyPort(hostinfo, "node-corp_blah.example", 123,
			      JI_FlowResolver.defaultIPFamily, true, true);
      hostinfo = "frame_blah:V6:123";
      testParseHostFamilyPort(hostinfo, "frame_blah", 123, JI_FlowResolver.IPFamily.IPv6, true, true);
   }

   /**
    * Sets com.mitavan.ip_versions and expects untagged hostnames to take the family it names:
    * IPv4v6 for "v4v6", then IPv6v4 after the switch to "v6v4". Explicit tags still take
    * precedence. The property is left at "v6v4" on return, so test_parseBadStrings runs with it
    * still set.
    */
   public void test_parseHostNames_FamilyEnv() {
      String hostinfo;

      System.setProperty("com.mitavan.ip_versions","v4v6");
      hostinfo = "frame";
      testParseHostFamily(hostinfo, "frame", JI_FlowResolver.IPFamily.IPv4v6, true);

      hostinfo = "frame:123";
      testParseHostFamilyPort(hostinfo, "frame", 123, JI_FlowResolver.IPFamily.IPv4v6, true, true);

      hostinfo = "frame:0";
      testParseHostFamilyPort(hostinfo, "frame", 0, JI_FlowResolver.IPFamily.IPv4v6, true, true);

      // An empty host part before the colon is accepted: the address is "" and is still flagged as
      // a hostname.
      hostinfo = ":0";
      testParseHostFamilyPort(hostinfo, "", 0, JI_FlowResolver.IPFamily.IPv4v6, true, true);
      hostinfo = ":123";
      testParseHostFamilyPort(hostinfo, "", 123, JI_FlowResolver.IPFamily.IPv4v6, true, true);

      // Changed partway through, so the cases from here on expect IPv6v4 for untagged names.
      System.setProperty("com.mitavan.ip_versions","v6v4");

      hostinfo = "node.corp.example";
      testParseHostFamily(hostinfo, "node.corp.example", JI_FlowResolver.IPFamily.IPv6v4, true);

      hostinfo = "frame:v4";
      // An explicit ":v4" wins over the "v6v4" property setting.
      testParseHostFamily(hostinfo, "frame", JI_FlowResolver.IPFamily.IPv4, true);

      hostinfo = "frame:v6";
      testParseHostFamily(hostinfo, "frame", JI_FlowResolver.IPFamily.IPv6, true);

      hostinfo = "frame:v4v6";
      testParseHostFamily(hostinfo, "frame", JI_FlowResolver.IPFamily.IPv4v6, true);

      hostinfo = "www.google.com";
      testParseHostFamily(hostinfo, "www.google.com", JI_FlowResolver.IPFamily.IPv6v4, true);

      // As at 148, a run of digits is a hostname; here its family follows the property instead of
      // being IPv4.
      hostinfo = "1234";
      testParseHostFamily(hostinfo, "1234", JI_FlowResolver.IPFamily.IPv6v4, true);

      hostinfo = "abcd:v4v6";
      testParseHostFamily(hostinfo, "abcd", JI_FlowResolver.IPFamily.IPv4v6, true);

      hostinfo = "node.lab.vendor.example:V6";
      testParseHostFamily(hostinfo,
			  "node.lab.vendor.example", JI_FlowResolver.IPFamily.IPv6, true);

      hostinfo = "frame:V4v6";
      testParseHostFamily(hostinfo, "frame", JI_FlowResolver.IPFamily.IPv4v6, true);

      hostinfo = "node.corp.example:123";
      testParseHostFamilyPort(hostinfo, "node.corp.example", 123, JI_FlowResolver.IPFamily.IPv6v4, true, true);

      hostinfo = "node-corp.example:123";
      testParseHostFamilyPort(hostinfo, "node-corp.example", 123, JI_FlowResolver.IPFamily.IPv6v4, true, true);

      hostinfo = "frame:V6:123";
      testParseHostFamilyPort(hostinfo, "frame", 123, JI_FlowResolver.IPFamily.IPv6, true, true);

      // Ports 0, 1 and 65535 are accepted. Together with the rejected 65536 and -1 at 531 and 534,
      // this pins the valid range to 0..65535.
      hostinfo = "host:0";
      testParseHostFamilyPort(hostinfo, "host", 0, JI_FlowResolver.IPFamily.IPv6v4, true, true);

      hostinfo = "host:1";
      testParseHostFamilyPort(hostinfo, "host", 1, JI_FlowResolver.IPFamily.IPv6v4, true, true);

      hostinfo = "host:65535";
      testParseHostFamilyPort(hostinfo, "host", 65535, JI_FlowResolver.IPFamily.IPv6v4, true, true);

      // A family tag may follow an empty host part; the address stays "" and the tag sets the
      // family.
      hostinfo = ":v4:123";
      testParseHostFamilyPort(hostinfo, "", 123, JI_FlowResolver.IPFamily.IPv4, true, true);
      hostinfo = ":v6:123";
      testParseHostFamilyPort(hostinfo, "", 123, JI_FlowResolver.IPFamily.IPv6, true, true);
      hostinfo = ":v6v4:123";
      testParseHostFamilyPort(hostinfo, "", 123, JI_FlowResolver.IPFamily.IPv6v4, true, true);
      hostinfo = ":v4v6:123";
      testParseHostFamilyPort(hostinfo, "", 123, JI_FlowResolver.IPFamily.IPv4v6, true, true);
      // Leading spaces before the colon still give an empty address, so blank host text is
      // expected to be discarded, not returned.
      hostinfo = "  :v4:123";
      testParseHostFamilyPort(hostinfo, "", 123, JI_FlowResolver.IPFamily.IPv4, true, true);
      hostinfo = "  :v6:123";
      testParseHostFamilyPort(hostinfo, "", 123, JI_FlowResolver.IPFamily.IPv6, true, true);
      hostinfo = "  :v6v4:123";
      testParseHostFamilyPort(hostinfo, "", 123, JI_FlowResolver.IPFamily.IPv6v4, true, true);
      hostinfo = "  :v4v6:123";
      testParseHostFamilyPort(hostinfo, "", 123, JI_FlowResolver.IPFamily.IPv4v6, true, true);

      hostinfo = ":123";
      testParseHostFamilyPort(hostinfo, "", 123, JI_FlowResolver.IPFamily.IPv6v4, true, true);
      hostinfo = "  :123";
      testParseHostFamilyPort(hostinfo, "", 123, JI_FlowResolver.IPFamily.IPv6v4, true, true);

      // Empty brackets are kept as the literal address "[]" and treated as a hostname, unlike
      // "[::]" at 213, whose brackets are stripped.
      hostinfo = "[]:123";
      testParseHostFamilyPort(hostinfo, "[]", 123, JI_FlowResolver.IPFamily.IPv6v4, true, true);
      hostinfo = "[]:v6:123";
      testParseHostFamilyPort(hostinfo, "[]", 123, JI_FlowResolver.IPFamily.IPv6, true, true);
      hostinfo = "[]:v4:123";
      testParseHostFamilyPort(hostinfo, "[]", 123, JI_FlowResolver.IPFamily.IPv4, true, true);
      hostinfo = "[]:v4v6:123";
      testParseHostFamilyPort(hostinfo, "[]", 123, JI_FlowResolver.IPFamily.IPv4v6, true, true);
      hostinfo = "[]:v6v4:123";
      testParseHostFamilyPort(hostinfo, "[]", 123, JI_FlowResolver.IPFamily.IPv6v4, true, true);
   }

   /**
    * Each case names the error code it expects. EBADSOCKADDRSTRING is for malformed input to the
    * port-aware parser and EBADHOSTADDRSTRING is for malformed input to the host-only parser.
    * EBADPORT is for out-of-range ports and EBADADDRFAMILY is for unknown family tags.
    */
   public void test_parseBadStrings() {
      String hostinfo;

      // A lone colon is rejected, even though ":0" and ":123" with an empty host part are accepted
      // at 350 and 352.
      hostinfo = ":";
      testExceptionParseHostFamilyPort(hostinfo, JI_FlowException.EBADSOCKADDRSTRING, hostinfo);

      // The empty string is rejected by both parsers, each with its own code.
      hostinfo = "";
      testExceptionParseHostFamilyPort(hostinfo, JI_FlowException.EBADSOCKADDRSTRING, "empty");

      hostinfo = "";
      testExceptionParseHostFamily(hostinfo, JI_FlowException.EBADHOSTADDRSTRING, "empty");

      // Brackets are accepted only around IPv6 literals; an IPv4 address or a name inside them is
      // an error.
      hostinfo = "[1.2.3.4]";
      testExceptionParseHostFamily(hostinfo, JI_FlowException.EBADHOSTADDRSTRING,
				   "IPv4 in brackets");

      hostinfo = "[a.com]";
      testExceptionParseHostFamily(hostinfo, JI_FlowException.EBADHOSTADDRSTRING,
				   "hostname in brackets");

      // 1234567890 fits in an int, so this is rejected for being above 65535, not for overflowing
      // the number type.
      hostinfo = "host:1234567890";
      testExceptionParseHostFamilyPort(hostinfo, JI_FlowException.EBADPORT, hostinfo);

       // bad v6 inputs

      hostinfo = ":::";
      testExceptionParseHostFamilyPort(hostinfo, JI_FlowException.EBADSOCKADDRSTRING, hostinfo);

      // "efgh" has non-hex letters, "ffe0f" and "effff" have five hex digits in one group, and
      // "1:1::1111::1111" uses "::" twice.
      hostinfo = "ffe0:abcd::efgh";
      testExceptionParseHostFamilyPort(hostinfo, JI_FlowException.EBADSOCKADDRSTRING, hostinfo);

      hostinfo = "ffe0f:abcd::ef";
      testExceptionParseHostFamilyPort(hostinfo, JI_FlowException.EBADSOCKADDRSTRING, hostinfo);

      hostinfo = "ffe0f:abcd::effff";
      testExceptionParseHostFamilyPort(hostinfo, JI_FlowException.EBADSOCKADDRSTRING, hostinfo);

      hostinfo = "1:1::1111::1111";
      testExceptionParseHostFamilyPort(hostinfo, JI_FlowException.EBADSOCKADDRSTRING, hostinfo);

      // Eight 16-bit groups followed by a dotted quad is too long for one address.
      hostinfo = "fe80:fe00:abcd:1:1:1:1:1.2.3.4";
      testExceptionParseHostFamily(hostinfo, JI_FlowException.EBADHOSTADDRSTRING, hostinfo);

      // Unlike "ffe0::3210:123" at 231, whose last group is accepted, "12300" has five digits and
      // cannot be a group.
      hostinfo = "ffe0::3210:12300";
      testExceptionParseHostFamily(hostinfo, JI_FlowException.EBADHOSTADDRSTRING, hostinfo);
   
      hostinfo = "1:1:1:1:1:1:1::1:1:1:1:1:1:1";
      testExceptionParseHostFamily(hostinfo, JI_FlowException.EBADHOSTADDRSTRING, hostinfo);

      // An opening bracket with no closing bracket is rejected.
      hostinfo = "[dead::beef";
      testExceptionParseHostFamily(hostinfo, JI_FlowException.EBADHOSTADDRSTRING, hostinfo);

      hostinfo = ":::1.2.3.4";
      testExceptionParseHostFamily(hostinfo, JI_FlowException.EBADHOSTADDRSTRING, hostinfo);

      hostinfo = "[::";
      testExceptionParseHostFamily(hostinfo, JI_FlowException.EBADHOSTADDRSTRING, hostinfo);

      // Symbols such as ^ % & ( ) + * make a name invalid.
      hostinfo = "sdsalkdj^%&";
      testExceptionParseHostFamily(hostinfo, JI_FlowException.EBADHOSTADDRSTRING, hostinfo);

      hostinfo = "ldksa)(";
      testExceptionParseHostFamily(hostinfo, JI_FlowException.EBADHOSTADDRSTRING, hostinfo);

      hostinfo = "++_+_";
      testExceptionParseHostFamily(hostinfo, JI_FlowException.EBADHOSTADDRSTRING, hostinfo);

      hostinfo = "abcd.afswfko983*";
      testExceptionParseHostFamily(hostinfo, JI_FlowException.EBADHOSTADDRSTRING, hostinfo);

      // "v5" is not a known tag, and "v4v4" is not one of the combined tags, so both give
      // EBADADDRFAMILY rather than a host error.
      hostinfo = "abcd:v5";
      testExceptionParseHostFamily(hostinfo, JI_FlowException.EBADADDRFAMILY, hostinfo);

      hostinfo = "abcd:v4v4";
      testExceptionParseHostFamily(hostinfo, JI_FlowException.EBADADDRFAMILY, hostinfo);

      // Rejected even though "frame_blah" and "node-corp_blah.example" are accepted, so validity
      // depends on how hyphens and underscores are placed, not only on which characters appear.
      hostinfo = "abc123-_-_";
      testExceptionParseHostFamily(hostinfo, JI_FlowException.EBADHOSTADDRSTRING, hostinfo);

      // Five dotted numbers form neither a valid IPv4 address nor an accepted name.
      hostinfo = "1.2.3.4.5";
      testExceptionParseHostFamily(hostinfo, JI_FlowException.EBADHOSTADDRSTRING, hostinfo);

      // An out-of-range port is reported as EBADPORT whether the host is an IPv4 literal, a
      // bracketed IPv6 literal or a name.
      hostinfo = "127.0.0.1:1234567890";
      testExceptionParseHostFamilyPort(hostinfo, JI_FlowException.EBADPORT, hostinfo);
   
      hostinfo = "[ffff::ff]:1234567890";
      testExceptionParseHostFamilyPort(hostinfo, JI_FlowException.EBADPORT, hostinfo);

      hostinfo = "[2222::22]:1234567890";
      testExceptionParseHostFamilyPort(hostinfo, JI_FlowException.EBADPORT, hostinfo);

      hostinfo = "host:1234567890";
      testExceptionParseHostFamilyPort(hostinfo, JI_FlowException.EBADPORT, hostinfo);

      hostinfo = "host:65536";
      testExceptionParseHostFamilyPort(hostinfo, JI_FlowException.EBADPORT, hostinfo);

      hostinfo = "host:-1";
      testExceptionParseHostFamilyPort(hostinfo, JI_FlowException.EBADPORT, hostinfo);
   }


   /**
    * Clears the family property first, so the earlier groups, which expect defaultIPFamily or IPv4
    * for untagged names, do not see a value left over from before. The group order matters because
    * test_parseHostNames_FamilyEnv changes the property and does not restore it. The returned
    * count is zero when every case passed.
    */
   public static int test() {
      testResolver t = new testResolver();

      System.setProperty("com.mitavan.ip_versions", "");

      t.test_parseV4literals();
      t.test_parseV6literals();
      t.test_parseHostNames();
      t.test_parseHostNames_FamilyEnv();
      t.test_parseBadStrings();
      // Reads the static counter through the instance, so it counts failures from every instance
      // and from earlier calls too.
      return t.failed;
   }
}
