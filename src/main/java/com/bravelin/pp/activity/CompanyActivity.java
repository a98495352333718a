package com.bravelin.pp.activity;
// TODO skeleton
public class CompanyActivity extends BaseActivity {
}
