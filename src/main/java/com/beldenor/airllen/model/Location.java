/*
 * Plain holder for one location fix: coordinates and accuracy as numbers, plus the address split
 * into text parts. Getters and setters only copy values, and nothing here is checked or derived.
 */
package com.beldenor.airllen.model;

// 定位结果，绑定时随请求上传
public class Location {
    /**
     * Kept as a bare int with no constants defined here, so its meaning rests with the code that
     * sets it.
     */
    private int locationType;
    /**
     * Latitude and longitude default to 0.0, so an object never filled reads as a fix at 0,0.
     */
    private double latitude;
    private double longitude;
    private float accuracy;
    /**
     * Text fields start as empty strings, so readers see "" rather than null until a setter runs;
     * the setters do store null if given it.
     */
    private String address = "";
    private String country = "";
    private String province = "";
    private String city = "";
    private String district = "";
    private String street = "";
    private String streetNum = "";
    /**
     * Held as a String, so a code such as 0755 keeps its leading zero.
     */
    private String cityCode = "";
    private String adCode = "";
    private String aoiName = "";

    public int getLocationType() { return locationType; }

    public void setLocationType(int locationType) { this.locationType = locationType; }

    public double getLatitude() { return latitude; }

    public void setLatitude(double latitude) { this.latitude = latitude; }

    public double getLongitude() { return longitude; }

    public void setLongitude(double longitude) { this.longitude = longitude; }

    public float getAccuracy() { return accuracy; }

    public void setAccuracy(float accuracy) { this.accuracy = accuracy; }

    public String getAddress() { return address; }

    public void setAddress(String address) { this.address = address; }

    public String getCountry() { return country; }

    public void setCountry(String country) { this.country = country; }

    public String getProvince() { return province; }

    public void setProvince(String province) { this.province = province; }

    public String getCity() { return city; }

    public void setCity(String city) { this.city = city; }

    public String getDistrict() { return district; }

    public void setDistrict(String district) { this.district = district; }

    public String getStreet() { return street; }

    public void setStreet(String street) { this.street = street; }

    public String getStreetNum() { return streetNum; }

    public void setStreetNum(String streetNum) { this.streetNum = streetNum; }

    public String getCityCode() { return cityCode; }

    public void setCityCode(String cityCode) { this.cityCode = cityCode; }

    public String getAdCode() { return adCode; }

    public void setAdCode(String adCode) { this.adCode = adCode; }

    public String getAoiName() { return aoiName; }

    public void setAoiName(String aoiName) { this.aoiName = aoiName; }
}
