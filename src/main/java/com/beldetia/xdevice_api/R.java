package com.beldetia.xdevice_api;

@SuppressWarnings ( { "HardCodedStringLiteral", "ClassWithoutConstructor", "UnnecessarySemicolon" } )
public final class R {

	private R () {
	}

}
