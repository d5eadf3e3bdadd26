package com.SolveRio;

import io.flutter.embedding.android.d_2;

/**
 * All behaviour comes from the superclass; this class adds no members.
 */
public class MainActivity extends d_2 {

}
