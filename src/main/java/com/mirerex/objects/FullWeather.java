/*
 * Holds the weather channel object that WeatherManager parses with Gson: field names match the
 * JSON keys, every value stays a String, and item.forecast keeps the service's day order, which
 * decides the dialog row each forecast fills.
 */
package com.mirerex.objects;

import java.util.List;

public class FullWeather
{
    public Location location;
    public Item item;
    public Astronomy astronomy;

    public class Location
    {
        public String region;
        public String country;
        public String city;
    }

    public class Astronomy
    {
        public String sunrise;
        public String sunset;
    }

    public class Item
    {
        public Condition condition;
        public List<ForecastCondition> forecast;
    }

    public class Condition
    {
        public String temp;
        public String code;
        public String text;
    }

    public class ForecastCondition
    {
        public String code;
        public String high;
        public String low;
        public String text;
        public String day;
    }
}
