package com.bravelin.pp.activity;
// TODO skeleton
public class ContactActivity extends BaseActivity {
}
