/*
 * Package categories, each with an explicit integer index that AppInfo.type stores; the last two
 * jump to 10000 and 10001 instead of following the ordinals.
 */
package com.pelvovik.systemserver.manager.pkg;

public enum IP_PACKAGE_TYPE {
    normal(0),         //普通应用
    launcher(1),       //第三方启动器
    menu(2),           //第三方菜单
    inputmethod(3),            //第三方输入法
    notification(4),   //第三方通知栏
    popup(5),          //第三方弹框
    Fixed(10000),
    FixedList(10001);


    private int index;

    private IP_PACKAGE_TYPE(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }
}
