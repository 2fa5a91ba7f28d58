/*
 * Maps a list of places, read from the JSON key "place", and finds a place's woeid from a "City,
 * Country" label.
 */
package com.mirerex.objects;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Geo
{
    @SerializedName("place")
    public List<Place> placeList;

    public class Place
    {
        public String woeid;

        public String name;

        public PlaceTypeName placeTypeName;

        public Country country;
    }

    public class PlaceTypeName
    {
        public String code;
        public String content;
    }

    public class Country
    {
        public String code;
        public String type;
        public String content;
    }

    /**
     * The label is split at its first comma, and the one character after it is skipped:
     * "Barcelona, Spain" gives "Barcelona" and "Spain". The first place matching both exactly,
     * case included, wins. With no match "0" is returned, and a label without a comma makes
     * substring throw.
     */
    public String getWoeidFromCityNameAndCountry(String cityWithCountry)
    {
        String woeid = "0";

        String city = cityWithCountry.substring(0, cityWithCountry.indexOf(","));
        String country = cityWithCountry.substring(cityWithCountry.indexOf(",")+2, cityWithCountry.length());

        for (Place place : placeList)
        {
            if (place.name.equals(city))
                if (place.country.content.equals(country))
                    return place.woeid;
        }

        return woeid;
    }
}
