/*
 * Holds a tree of nearby places: a Poi group holds PoiData places, each place holds Dish groups,
 * and each group holds dish names. The copy constructors of Poi and Dish keep only the label and
 * start a new empty list. A caller can therefore build a filtered tree by copying a group and
 * adding back only the entries it keeps, leaving the original lists unchanged. PoiData and Dish
 * are Serializable, but Poi itself is not.
 */
package com.rentalio.umasou.app.pojo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A labelled group of nearby places from POST /media/ ("poi" array):
 * {label, data:[{id, name, d, dish:[{label, data:[name]}]}]}.
 */
public class Poi {

    private String label;

    private List<PoiData> data;

    public Poi() {
    }

    /**
     * Copies the label only; the copy starts with an empty place list.
     */
    public Poi(Poi other) {
        this.label = other.label;
        this.data = new ArrayList<PoiData>();
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public List<PoiData> getData() {
        return data;
    }

    public void setData(List<PoiData> data) {
        this.data = data;
    }

    /**
     * One place: id ("shop"/"home" for a place the user creates), name, distance text, dishes.
     */
    public static class PoiData implements Serializable {

        private String id;

        /**
         * Starts as empty text, so a place built by hand, or parsed without a name field, gives ""
         * rather than null.
         */
        private String name = "";

        private String d;

        /**
         * Null when the place has no dish field, so readers check it before iterating.
         */
        private List<Dish> dish;

        public PoiData() {
        }

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getD() {
            return d;
        }

        public void setD(String d) {
            this.d = d;
        }

        public List<Dish> getDish() {
            return dish;
        }

        public void setDish(List<Dish> dish) {
            this.dish = dish;
        }
    }

    /**
     * A labelled group of dish names of one place.
     */
    public static class Dish implements Serializable {

        private String label;

        private List<String> data;

        public Dish() {
        }

        /**
         * Copies the label only; the copy starts with an empty name list.
         */
        public Dish(Dish other) {
            this.label = other.label;
            this.data = new ArrayList<String>();
        }

        public String getLabel() {
            return label;
        }

        public void setLabel(String label) {
            this.label = label;
        }

        public List<String> getData() {
            return data;
        }

        public void setData(List<String> data) {
            this.data = data;
        }
    }
}
