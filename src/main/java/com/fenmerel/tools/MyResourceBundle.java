/*
 * Property bundle read from a stream, whose override makes ResourceBundle's protected setParent
 * public so parent bundles can be chained.
 */
package com.fenmerel.tools;

import java.io.IOException;
import java.io.InputStream;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

class MyResourceBundle extends PropertyResourceBundle {

	public MyResourceBundle(InputStream stream) throws IOException {
		super(stream);
	}
	
	@Override
    public void setParent(ResourceBundle parent) {
		super.setParent(parent);
    }
}
