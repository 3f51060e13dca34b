/*
 * Subclasses LiveCameraActivity without adding or overriding anything.
 */
package com.soldevik.ui.activity;

public class LiveCameraCompatActivity extends LiveCameraActivity {

}
