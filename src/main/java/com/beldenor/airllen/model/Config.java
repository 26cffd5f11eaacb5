/*
 * Holds the app's persisted state in one plain bean: binding data (id, name, MAC, bound flag),
 * three four-value mode arrays, several integer settings and display options. The defaults
 * describe an unbound device with empty ids, all modes zero, light 1, both colors "_w" and
 * vibration on. A fresh instance is exactly what the settings screen saves after a successful
 * unbind.
 */
package com.beldenor.airllen.model;

// 保存到硬盘时使用
public class Config {
    private String id = "";
    private String name = "";
    private String mac = "";
    /**
     * Boxed Boolean, unlike vibrator, so it can hold null if setBind(null) is called.
     */
    private Boolean bind = false;
    /**
     * Each mode holds four ints. The getters return this same array and the setters keep the
     * caller's array, so changing either array changes the config directly.
     */
    private int[]  mode1 = {0, 0, 0, 0};
    private int[]  mode2 = {0, 0, 0, 0};
    private int[]  mode3 = {0, 0, 0, 0};
    private int    accStart = 0;
    private int    accDown = 0;
    private int    light = 1;
    private int    maintain = 0;
    private int    accuracy = 0;
    private int    uint = 0;
    /**
     * Both colors hold the string value chosen in the settings screen's list preferences.
     */
    private String fontColor = "_w";
    private String backColor = "_w";
    private boolean vibrator = true;

    public String getId() { return id; }

    public void setId(String id) { this.id = id; }

    public String getName() { return name; }

    public void setName(String name) { this.name = name; }

    public String getMac() { return mac; }

    public void setMac(String mac) { this.mac = mac; }

    public Boolean getBind() { return bind; }

    public void setBind(Boolean bind) { this.bind = bind; }

    public int[] getMode1() { return mode1;}

    public void setMode1(int[] mode1) { this.mode1 = mode1; }

    public int[] getMode2() { return mode2; }

    public void setMode2(int[] mode2) { this.mode2 = mode2; }

    public int[] getMode3() { return mode3; }

    public void setMode3(int[] mode3) { this.mode3 = mode3; }

    public int getAccStart() { return accStart; }

    public void setAccStart(int accStart) { this.accStart = accStart; }

    public int getAccDown() { return accDown; }

    public void setAccDown(int accDown) { this.accDown = accDown; }

    public int getLight() { return light; }

    public void setLight(int status) { this.light = status; }

    public int getMaintain() { return maintain; }

    public void setMaintain(int status) { this.maintain = status; }

    public int getAccuracy() { return accuracy; }

    public void setAccuracy(int accuracy) { this.accuracy = accuracy; }

    public int getUint() { return uint; }

    public void setUint(int uint) { this.uint = uint; }

    public String getFontColor() { return fontColor; }

    public void setFontColor(String color) { this.fontColor = color; }

    public String getBackColor() { return backColor; }

    public void setBackColor(String color) { this.backColor = color; }

    public boolean getVibrator() { return vibrator; }

    public void setVibrator(boolean on) { this.vibrator = on; }
}
