package com.alrono.wisoapp.framework.database;

/**
 * A row of the country table: ISO code, name and dialling code.
 */
public class CountryCode {
    public String countryId;
    public String countryName;
    public String phoneCode;
}
