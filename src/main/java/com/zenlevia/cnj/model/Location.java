package com.zenlevia.cnj.model;

/**
 * POJO to hold a region and district.
 */

public class Location {

    private int regionId;
    private int districtId;
    private String regionName;
    private String districtName;

    public int getRegionId() {
        return regionId;
    }

    public void setRegionName(String regionName) {
        this.regionName = regionName;
    }

    public void setRegionId(int regionId) {
        this.regionId = regionId;
    }

    public int getDistrictId() {
        return districtId;
    }

    public void setDistrictName(String districtName) {
        this.districtName = districtName;
    }

    public void setDistrictId(int districtId) {
        this.districtId = districtId;
    }

    public String getRegionName() {
        return regionName;
    }

    public String getDistrictName() {
        return districtName;
    }

}
