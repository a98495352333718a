package com.bravelin.pp.activity;
// TODO skeleton
public class AbortActivity extends BaseActivity {
}
