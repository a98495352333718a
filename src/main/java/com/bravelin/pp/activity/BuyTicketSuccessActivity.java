package com.bravelin.pp.activity;
// TODO skeleton
public class BuyTicketSuccessActivity extends BaseActivity {
}
