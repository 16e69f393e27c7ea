package com.ellefen.xquery.xqj.mediator;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;

// InputStream view of an ObjectInput
class InputStreamOnObjectInput extends InputStream {
	ObjectInput oin;

	InputStreamOnObjectInput(ObjectInput oin) {
		super();
		this.oin = oin;
	}
  	
	/**
	 * Only single-byte read is overridden; InputStream's bulk reads loop over this method.
	 */
	public int read() throws IOException {
		return oin.read();
	}
}
