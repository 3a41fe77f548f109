package com.mitavan.net;

/**
 * JI_FlowResolver is a helper class for resolving addresses and family specifications.
 * The system supports v4, v6, v4v6 and v6v4 specifications for addressing. 
 * 
 */
public class JI_FlowResolver {
    
    /**
     * toString gives the short forms that parseFamily accepts in any case, so a family printed by
     * getQualifiedAddress parses back to the same value.
     */
    public static enum IPFamily 
    { IPv4 { public String toString() { return "v4";	}},
      IPv6 { public String toString() { return "v6";	}},
      IPv4v6 { public String toString() { return "v4v6";}},
      IPv6v4 { public String toString() { return "v6v4";}},
    };
    
    public static final IPFamily defaultIPFamily = IPFamily.IPv4;
    
    // Reference enum names as a convenience
    public static final IPFamily IPv4 = IPFamily.IPv4;
    public static final IPFamily IPv4v6 = IPFamily.IPv4v6;
    public static final IPFamily IPv6 = IPFamily.IPv6;
    public static final IPFamily IPv6v4 = IPFamily.IPv6v4;

    /**
     * This is a non-static inner class, so instances are created through a resolver instance, as
     * parseAddress does.
     */
    public class JI_ParsedAddress
    {
	JI_ParsedAddress() {}
	
	private String address;
        public String getAddress() { return address; }
	
	private Integer port;
        public Integer getPort() { return port; }

	private IPFamily family;
        public IPFamily getFamily() { return family; }
	
	private boolean isHostname = false;
        public boolean getIsHostname() { return isHostname; }

	//
	// getQualifiedAddress:
	//  Returns a proper address and address family.
	//	return "address:v4|v6" (component omitted if not set/found)
	//
	public String getQualifiedAddress() {
	    String s = "";
	    if (address != null && address.length() != 0) {
		// IPv6 literals are bracketed so that the family suffix stays separable, e.g. address ::1
		// with v6 gives "[::1]:v6".
		if (!isHostname && JI_FlowResolver.isIPv6Literal(address)) {
		    s += "[" + address + "]";
		} else {
		    s += address;
		}
	    }
	    if (family != null) {
		s += ":" + family;
	    }
	    return s;
	}
	
	//
	// tostring:
	//  Returns a proper address, address family and port
	//	return "address:v4|v6:port" (component omitted if not set/found)
	//
	public String toString() {
	    String s = getQualifiedAddress();
	    if (port != null) {
		s += ":" + port;
	    }
	    return s;
	}
	
	//
	// dump:
	//  Returns a debugging description of the parsed parts
	//	return "[hostname|address] 'address' port:port v4|v6" (port and family omitted if not set/found)
	//
	public String dump() {
	    String s = "";
	    if (isHostname) {
		s += "[hostname] '";
	    } else {
		s += "[address] '";
	    }
	    if (address != null && address.length() != 0) {
		s += address;
	    }
	    s += "'";
	    if (port != null) {
		s += " port:" + port;
	    }
	    if (family != null) {
		s += " " + family;
	    }
	    return s;
	}
    }

    //
    // getPreferredFamily:
    //  Find the preferred family using defaults.
    //
    public static IPFamily getPreferredFamily() 
	    throws JI_FlowException
    {   
	IPFamily family;
	// With null, parseFamily checks the two ip_versions properties and SM_IP_VERSIONS. It returns
	// null only if none is set, and throws if the value is not recognised.
	family = parseFamily(null);
	if (family == null) {
	    family = defaultIPFamily;
	}
	return family;
    }
    
    //
    // parseAddress:
    //  Returns a proper address, address family and port
    //  address is a string, port is an Integer and family is IPFamily.
    //	allows 
    //	    "address" or "address:port" or "address:v4|v6" or "address:v4|v6:port"
    //	throws JI_FlowException upon an unparsable address, an unrecognized
    //	    family or a port not in range 0 .. 65535
    //
    public 
    static JI_ParsedAddress parseAddress(String addr) 
	    throws JI_FlowException
    {
	// A null addr fails here with NullPointerException, not a flow exception.
	addr = addr.trim();
	if (addr.length() == 0) {
	    throw new JI_FlowException(JI_FlowException.EBADSOCKADDRSTRING);
	}

	JI_FlowResolver resolver = new JI_FlowResolver();
	JI_ParsedAddress parts = resolver.splitAddress(addr);
	// splitAddress accepts any int, so the range is checked here, e.g. "host:70000" and "host:-1"
	// both throw code 27.
	if (parts.getPort() != null
		&& (parts.getPort() < 0 || parts.getPort() > 65535)) {
	    // but then catch port number overflow
	    throw new JI_FlowException(JI_FlowException.EBADPORT);
	}	    
	
	resolver.validateParsedAddress(parts);

	// If no family, use the preferred one from the properties, the environment or the global default
	if (parts.getFamily() == null) {
	    parts.family = getPreferredFamily();
	}

	return parts;
    }
    
    //
    // parseHostFamilyPort:
    //  Returns a proper hostname, address family and port
    //  address is a string, port is an Integer and family is IPFamily.
    //	allows 
    //	    "address" or "address:port" or "address:v4|v6" or "address:v4|v6:port"
    //	throws JI_FlowException upon an unparsable address, an unrecognized
    //	    family or a port not in range 0 .. 65535
    //
    public 
    static JI_ParsedAddress parseHostFamilyPort(String addr) 
	    throws JI_FlowException
    {
	try {
	    // Code 26 from the nested parse is rewritten to 25; other codes pass through unchanged.
	    return parseAddress(addr);
	} catch (JI_FlowException ex) {
	    if (ex.code == JI_FlowException.EBADHOSTADDRSTRING) {
		// but then convert not hostname errors to bad address.
		throw new JI_FlowException(JI_FlowException.EBADSOCKADDRSTRING);
	    }
	    throw ex;
	}	    
    }

    //
    // parseHostFamily:
    //  Returns a proper hostname string and address family
    //  with optional family spec
    //	allows 
    //	    "address" or "address:v4|v6"
    //	throws JI_FlowException upon an unparsable address, or if the
    //	    address is not a hostname or a port is present.
    //
    public 
    static JI_ParsedAddress parseHostFamily(String addr) 
	    throws JI_FlowException
    {
	try {
	    // A port is rejected with code 26, and code 25, thrown by parseAddress for empty input, is
	    // rewritten to 26. Callers therefore see one code for both cases.
	    JI_ParsedAddress parts = parseAddress(addr);
	    if (parts.getPort() != null) {
		throw new JI_FlowException(JI_FlowException.EBADHOSTADDRSTRING);
	    }
	    return parts;
	} catch (JI_FlowException ex) {
	    if (ex.code == JI_FlowException.EBADSOCKADDRSTRING) {
		throw new JI_FlowException(JI_FlowException.EBADHOSTADDRSTRING);
	    }
	    throw ex;
	}	    
    }

    private
    JI_ParsedAddress splitAddress(String addr) 
	    throws JI_FlowException
    {
	JI_ParsedAddress parts = new JI_ParsedAddress();
	
	//
	// Locate and parse family, if any
	//
	int familyPos;
	String familyStr = null;
	String portStr = null;

	// First check for :v version; remove based on earliest occurence after host addr to 
	// allow remaining :port to be cut (this allows pieces to be ommited).
	// There should only be one family separator (e.g. ::: -> v6:port separator, ::v -> v6 )
	familyPos = addr.indexOf(":v");
	if (familyPos < 0) {
	    familyPos = addr.indexOf(":V");
	}
	if (familyPos >= 0) {
	    familyStr = addr.substring(familyPos + 1);
	    addr = addr.substring(0, familyPos);
	    // Look for remaining port, and cut it off 
	    int colonPos;
	    colonPos = familyStr.indexOf(":");
	    if (colonPos >= 0) {
		portStr = familyStr.substring(colonPos + 1);
		familyStr = familyStr.substring(0, colonPos);
	    }
	    // If any family, parse the result
	    parts.family = parseFamily(familyStr);
	}
	
	//
	// Locate and parse port, if any
	//
	int portPos = -1;

	// If there is no family, check for single ':' as port separator; with a family, the port
	// can only follow it (so "::1:v6" has no port).
	// This is an assumption, but since previous code counts on port-only as well,
	// maintain the previous behavior and check.
	if (portStr == null && familyPos < 0) {
	    // With no family, the last colon is the candidate port separator, and a trailing colon
	    // yields no port.
	    portPos= addr.lastIndexOf(":");
	    if (portPos >= 0) {
		if (portPos != addr.length() - 1) { // anything after ':' indicates port
		    portStr = addr.substring(portPos + 1);
		}
	    }
	}
	// If any port found, parse the result
	if (portStr != null 
		&&  (familyPos > 0				// family must precede port
		     || (portPos > 0 && addr.charAt(portPos-1) == ']')  // ipv6 address closed with ] 
		     || addr.indexOf(":") == portPos	// test for single ':', meaning other address isn't ipv6
		)) {
	    // A port that is not a number, or that overflows int, is left in the address, e.g.
	    // "host:abc" stays whole and validateParsedAddress then rejects it with code 26. After a
	    // family the address is already cut, so "host:v4:abc" is rejected here with code 27.
	    try {
		// but then catch port overflowing an integer.
		parts.port = Integer.parseInt(portStr);
		// remove port to expose address (note, family removal is not required!)
		if (familyPos < 0) {
		    // With a family present, addr was already cut before the family, so only the no-family
		    // case needs trimming here.
		    addr = addr.substring(0, portPos);
		}
	    } catch (NumberFormatException e) {
		// Don't interpret a bad port as a port pushing the address.
		// Without a family, port will be null and address will be addr.
		if (familyPos >= 0) {
		    throw new JI_FlowException(JI_FlowException.EBADPORT);
		}
	    }
	}
	
	parts.address = addr;
	return parts;
    }
    
    private 
    void validateParsedAddress(JI_ParsedAddress parts) 
	    throws JI_FlowException
    {
	String addr = parts.getAddress();
	addr = addr.trim();
	parts.address = addr;
	
	// Flag blank and wildcard as valid hostnames.
	if (addr.length() == 0 || addr.equals("*")) {
	    // Treat empty address and wildcard as hostnames.
	    parts.isHostname = true;
	    return;
	}

	// Allow [<blank>] as a nohost form
	if (addr.matches("\\[ *\\]")) {
	    // For example, "[  ]" is stored as "[]".
	    parts.isHostname = true;
	    parts.address = "[]";
	    return;
	}

	IPFamily family = parts.getFamily();
	
	//
	// ipv4 address must be four numbers separated by dots.
	//
	if (isIPv4Literal(addr)) {
	    parts.isHostname = false;	// it's a v4 address
	    
	    // A literal fixes the family when none was given. A contradicting v4 or v6 throws code 20,
	    // while v4v6 and v6v4 pass with either literal kind.
	    if (family == null) {
		parts.family = IPv4;
	    } else if (family == IPv6) {
	        throw new JI_FlowException(JI_FlowException.EWRONGADDRFAMILY);
	    }
	    return;
	}
	
	// IPv6 literals may be enclosed in brackets
	if (isIPv6Literal(addr) || (addr.length() > 2 
		&& addr.startsWith("[") && addr.endsWith("]")
		&& isIPv6Literal(addr.substring(1, addr.length()-1)))) {
	    if (addr.startsWith("[")) {
		// Brackets are removed from the stored address; getQualifiedAddress adds them back.
		parts.address = addr.substring(1, addr.length()-1);
		parts.address.trim();
		addr = parts.getAddress();
	    }
	    parts.isHostname = false;	// it's a v6 address

	    if (family == null) {
		parts.family = IPv6;
	    } else if (family == IPv4) {
	        throw new JI_FlowException(JI_FlowException.EWRONGADDRFAMILY);
	    }
	    return;
	}

	if (addr.indexOf(":") >= 0) {
	    // Things with colons other than those matched above
	    // are not hostnames.
	    throw new JI_FlowException(JI_FlowException.EBADHOSTADDRSTRING);
	}

	if (addr.matches("^[0-9]*\\.[0-9.]*$")) {
	    // Dot separated things that aren't valid IP addresses
	    // are not hostnames.
	    throw new JI_FlowException(JI_FlowException.EBADHOSTADDRSTRING);
	}

	// Validate hostnames for proper naming
	if (!isValidHostname(addr)) {
	    throw new JI_FlowException(JI_FlowException.EBADHOSTADDRSTRING);
	}

	// it's a hostname
	parts.isHostname = true;
	return;
    }
    
    public static
    boolean isIPv4Literal(String addr) {
	// The regex excludes signs and spaces, so parseInt fails only on empty or overlong octets,
	// e.g. "1..2.3" gives an empty octet and is rejected.
	if (!addr.matches("^[0-9.]+$")) {
	    return false;
	}
	String[] octets = addr.split("\\.");
	if (octets.length != 4) {
	    return false;
	}
	for (String octetStr : octets) {
	    try {
		int octet = Integer.parseInt(octetStr);
		if (octet < 0 || octet > 255) {
		    return false;
		}
	    } catch (NumberFormatException e) {
		return false;
	    }
	}
	return true;
    }
    
    public static
    boolean isIPv6Literal(String addr) {
	int scopeStart = -1;
	
	// IPv6 literals may be enclosed in brackets
	if (addr.startsWith("[") && addr.endsWith("]")) {
	    addr = addr.substring(1, addr.length()-1);
	}

	// Empty address is valid for ipv6
	// (for things like family = v6, see parseHostFamily)
	if (addr.length() == 0) {
	    return true;
	}

	// IPv6 literals may not contain anything except hex digits and separators
	if (!addr.matches("[a-fA-F0-9.:%#]+")) {
	    return false;
	}
	
	// Must contain :
	if (!addr.contains(":")) {
	    return false;
	}
	
	// Strip off scope information
	if ((scopeStart = addr.indexOf("%")) >= 0) {
	    addr = addr.substring(0, scopeStart);
	}
	
	// Strip off interface selector
	if ((scopeStart = addr.indexOf("#")) >= 0) {
	    addr = addr.substring(0, scopeStart);
	}

	// :: couldn't be split below
	if (addr.contentEquals("::")) {
	    return true;
	}

	// Remove one leading or trailing ::
	boolean emptyAfterBoundry = false;
	if (addr.startsWith("::")) {
	    emptyAfterBoundry = true;
	    addr = addr.substring(2);
	}
	if (addr.endsWith("::")) {
	    emptyAfterBoundry = true;
	    addr = addr.substring(0, addr.length()-2);
	}
	
	String[] fields = addr.split(":");
	// If field after a leading or trailing :: ends up empty, keep
	// it, but don't regard the special break as a blank field.
	// This represents a single :: break still being allowed.
	if (fields.length > 8 || fields.length == 0 || (!emptyAfterBoundry && fields.length < 2)) {
	    return false;
	}
	boolean hadMixedContent = false;
	int fieldPos = 0;
	for(String field : fields) {
	    fieldPos++;
	    // A dotted IPv4 part is accepted only as the last field.
	    if (hadMixedContent) {
		return false;
	    }
	    if (field.indexOf(".") >= 0) {
		// see if it's the IPv4 suffix
		if (!isIPv4Literal(field) || fieldPos >= 8) return false;
		hadMixedContent = true;
	    } else if (field.length() == 0) {
		// If the boundry has already been used, more consecutive
		// blank fields are not allowed.
		if (emptyAfterBoundry) { return false; }
		// Since not found above after leading or trailing,
		// this must be a single :: being used beyond the edges
		// of the address.
		emptyAfterBoundry = true;
	    } else if (field.length() > 4) {
		return false;
	    }
	}
	return true;
    }
    
    //
    // isValidHostname:
    // 	Test host name for proper formatting.
    //
    public static 
    boolean isValidHostname(String host) {
	// Empty string is allowed for 'do name services' (e.g. ipv6 only, etc...).
	if (host.length() == 0) {
	    return true;
	}
	// Valid hostnames may contain letter, digit and some punctuation
	if (host.matches("^([a-zA-Z0-9]|[a-zA-Z0-9][a-zA-Z0-9._-]*[a-zA-Z0-9])$")) {
	    return true;
	}
	return false;
    }
    
    //
    // parseFamily:
    //  If family is null|empty, falls back to the configured property or
    //	environment variable and returns null if none is set; otherwise
    //	returns a recognized family or throws JI_FlowException if the
    //	family is not recognized.
    //
    private static
    IPFamily parseFamily(String familyStr) throws JI_FlowException
    {
	// The lookup order is com.mitavan.ip_versions, then com.mitavan.IP_VERSIONS, then
	// SM_IP_VERSIONS; the first non-empty value wins.
	if (familyStr == null || familyStr.length() == 0) {
	    // Look for a configured property or environment variable.
	    familyStr = System.getProperty("com.mitavan.ip_versions");
	    if (familyStr == null || familyStr.length() == 0) {
		familyStr = System.getProperty("com.mitavan.IP_VERSIONS");
	    }
	    if (familyStr == null || familyStr.length() == 0) {
		familyStr = System.getenv("SM_IP_VERSIONS");
	    }
	    if (familyStr == null || familyStr.length() == 0) {
		return null;
	    }
	    // familyStr is non-empty here, so the recursive call cannot return to this branch.
	    return parseFamily(familyStr);
	} else if (familyStr.equalsIgnoreCase("v4v6")) { 
	    return IPv4v6;
	} else if (familyStr.equalsIgnoreCase("v6v4")) { 
	    return IPv6v4; 
	} else if (familyStr.equalsIgnoreCase("v4")) { 
	    return IPv4; 
	} else if (familyStr.equalsIgnoreCase("v6")) { 
	    return IPv6; 
	} else {
	    throw new JI_FlowException(JI_FlowException.EBADADDRFAMILY);
	}
    }
}
