/*
 * Reuses the shared login screen. It sets the commerce business manager and ChargeActivity as the
 * destination before super.onCreate, so the base class sees them.
 */
package com.jalnodor.megapos.comercios.gui;

import android.os.Bundle;

import com.jalnodor.megapos.R;
import com.jalnodor.megapos.comercios.biz.ComerciosBizManager;

public class LoginActivity extends com.jalnodor.megapos.gui.LoginActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		bizMgr = new ComerciosBizManager(this, R.raw.ormlite_config);
		mainActivityClass = ChargeActivity.class;
		super.onCreate(savedInstanceState);
	}

}
