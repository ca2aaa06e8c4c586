package com.selmetro.ifecollector;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Enregistrer le plugin AVANT que la WebView ne soit créée.
        registerPlugin(TuilesPlugin.class);
        // super.onCreate builds the bridge from the plugins registered so far, so this call has to
        // stay after registerPlugin.
        super.onCreate(savedInstanceState);
    }
}
