/*
 * Click listener that accepts clicks and does nothing with them.
 */
package com.zenvirio.trucktax.eld.dutystatus;

import android.view.View;

public class NoOpClickListener implements View.OnClickListener {
	@Override
	public void onClick(View v) {
		// do nothing
	}
}
