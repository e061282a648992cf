package com.tormerio.flashlight;

/*
 * 闪光灯打开方式基类
 */
public abstract class FlashlightBase {

}
