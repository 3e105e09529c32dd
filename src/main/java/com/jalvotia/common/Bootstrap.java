/*
 * Keeps one lazily created shared object holding the SQLighterDb handle, so code across the app
 * can reach the database that SqLighter sets up.
 */
package com.jalvotia.common;

import com.vals.a2ios.sqlighter.intf.SQLighterDb;

public class Bootstrap {
	public static Bootstrap bootstrap;
	public SQLighterDb sqLighterDb;
	
	public static synchronized Bootstrap getInstance() {
		if(bootstrap == null) {
			bootstrap = new Bootstrap();
		}
		return bootstrap;
	}
	
	public void setSqLighterDb(SQLighterDb sqLighterDb) {
		this.sqLighterDb = sqLighterDb;
	}
	
	public SQLighterDb getSqLighterDb() {
		return sqLighterDb;
	}
}
