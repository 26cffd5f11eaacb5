/*
 * Update-check reply with five strings, each starting empty, so a field never set reads as "" and
 * not null.
 */
package com.beldenor.airllen.model;

// 检测更新返回的版本信息
public class Version {
    private String sn = "";
    private String date = "";
    private String sha1 = "";
    private String remark = "";
    private String url = "";

    public String getSn() { return sn; }

    public void setSn(String sn) { this.sn = sn; }

    public String getDate() { return date; }

    public void setDate(String date) { this.date = date; }

    public String getSha1() { return sha1; }

    public void setSha1(String sha1) { this.sha1 = sha1; }

    public String getRemark() { return remark; }

    public void setRemark(String remark) { this.remark = remark; }

    public String getUrl() { return url; }

    public void setUrl(String url) { this.url = url; }
}
