// Stand-in for the maker's UI library: BaseActivity, the plain AppCompat base of its screens.
package com.monkeytechy.ui.activities;

import androidx.appcompat.app.AppCompatActivity;

public class BaseActivity extends AppCompatActivity {
}
