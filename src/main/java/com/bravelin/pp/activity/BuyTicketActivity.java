package com.bravelin.pp.activity;
// TODO skeleton
public class BuyTicketActivity extends BaseActivity {
}
