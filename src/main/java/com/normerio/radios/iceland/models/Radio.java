package com.normerio.radios.iceland.models;

// A station: its name, its stream URL and the URL of its picture.
public class Radio {
    public String radio_name;
    public String radio_url;
    public String radio_image;

    public String getRadio_name() {
        return radio_name;
    }

    public String getRadio_image() {
        return radio_image;
    }
}
