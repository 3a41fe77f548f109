package com.mitavan.util;

/**
 * A printf-style format, applied by sprintf through java.util.Formatter. A negative Integer
 * under %08X gives its eight two's-complement hex digits, e.g. 0x80000000 gives "80000000".
 */
public class PrintfFormat {
	private final String _format;


	public PrintfFormat(String format) {
		this._format = format;
	}


	public String sprintf(Object[] args) {
		return String.format(this._format, args);
	}


	public String sprintf(Object arg) {
		return String.format(this._format, arg);
	}
}
