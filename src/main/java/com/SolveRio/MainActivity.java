/*
 * Hosts the Flutter UI, keeping FlutterActivity's default behaviour unchanged.
 */
package com.SolveRio;

import io.flutter.embedding.android.FlutterActivity;

public class MainActivity extends FlutterActivity {

}
