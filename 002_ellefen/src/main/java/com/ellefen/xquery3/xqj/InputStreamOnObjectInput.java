/*
 * Exposes an ObjectInput as an InputStream, forwarding only single-byte read(), so bulk reads use
 * InputStream's per-byte defaults.
 */
package com.ellefen.xquery3.xqj;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;

class InputStreamOnObjectInput extends InputStream
{
	ObjectInput oin;

	InputStreamOnObjectInput(ObjectInput oin)
	{
		this.oin = oin;
	}

	public int read() throws IOException
	{
		return oin.read();
	}
}
