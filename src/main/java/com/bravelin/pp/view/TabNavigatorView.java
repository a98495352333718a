package com.bravelin.pp.view;

/**
 * 顶部tab 切换条
 * 
 */
public final class TabNavigatorView {
}
