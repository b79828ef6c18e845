/*
 * Carries the UUID extra it was started with over to OpenVpnService, once the VPN consent dialog
 * is accepted or is not needed, and finishes in every case.
 */
package com.tordelio.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;

import com.tordelio.service.OpenVpnService;

/** Asks for the VPN permission, then starts the OpenConnect service with the given profile. */
public class GrantPermissionsActivity extends Activity {

    private String uuid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        uuid = getIntent().getStringExtra(getPackageName() + ".UUID");
        Intent prepareIntent = VpnService.prepare(this);
        // prepare() returns null when consent was already given, so the result handler is called
        // directly with RESULT_OK.
        if (prepareIntent != null) {
            startActivityForResult(prepareIntent, 0);
        } else {
            onActivityResult(0, RESULT_OK, null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            startService(new Intent(this, OpenVpnService.class).putExtra(getPackageName() + ".UUID", uuid));
        }
        finish();
    }
}
