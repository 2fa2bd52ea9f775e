/*
 * Inherits every `CommonActivity` behavior with no overrides.
 */
package com.dalnorix.senwei.app;

public class SplashActivity extends CommonActivity {
}
