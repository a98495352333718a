package com.bravelin.pp.activity;
// TODO skeleton
public class WebViewActivity extends BaseActivity {
}
