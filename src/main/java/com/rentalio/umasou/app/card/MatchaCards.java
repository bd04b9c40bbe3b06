/*
 * Maps an API response whose data array holds typed entries into a list of cardslib Card objects,
 * plus paging, extra data and config. Gson calls CardsDeserializer.deserialize, which reads each
 * entry's type string, lets a plain Gson fill the matching card class, and calls that object's
 * create with the Context the deserializer was built with. Each distinct type string is numbered
 * in order of first appearance. That number is set on each card through setType, and the count of
 * distinct types goes into typeCount, so indices run from 0 to typeCount minus one.
 */
package com.rentalio.umasou.app.card;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.rentalio.umasou.app.pojo.BaseApiResponse;

import it.gmariotti.cardslib.library.internal.Card;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * API的返回值的一级映射
 */
public class MatchaCards extends BaseApiResponse {

    /**
     * Cards in the order their entries appear in data; entries with an unrecognized type are left
     * out, so this list can be shorter than the JSON array.
     */
    private List<Card> data;
    /**
     * Number of distinct type strings seen in data, including types that produced no card.
     */
    private int typeCount;
    /**
     * Stays null when the response has no pagination member.
     */
    private Pagination pagination;


    public List<Card> getData() {
        return data;
    }

    public void setData(List<Card> data) {
        this.data = data;
    }

    public int getTypeCount() {
        return typeCount;
    }

    public void setTypeCount(int typeCount) {
        this.typeCount = typeCount;
    }

    public Pagination getPagination() {
        return pagination;
    }

    public void setPagination(Pagination pagination) {
        this.pagination = pagination;
    }

    /**
     * 反序列化（Gson用于解析json的工具）
     * 此中为解析字符串type，生成对应的类实例，类成员参考UserCard。
     */
    public static class CardsDeserializer implements JsonDeserializer<MatchaCards> {

        private transient Context mContext;
        /**
         * A fresh Gson with no adapters registered, so card entries and sub-objects are filled
         * field by field through reflection rather than through this deserializer.
         */
        private Gson gson;

        /**
         * Every card built by this instance is created with this context.
         */
        public CardsDeserializer(Context context) {
            mContext = context;
            gson = new Gson();
        }


        /**
         * 反序列化 to object
         */
        @Override
        public MatchaCards deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            MatchaCards data = new MatchaCards();
            List<Card> cards = new ArrayList<>();

            // The response must be a JSON object whose data member is an array; if data is absent,
            // get returns null and this line throws, and a non-array value makes getAsJsonArray
            // throw IllegalStateException.
            JsonArray objects = json.getAsJsonObject().get("data").getAsJsonArray();

            /**
             * typeSet：已出现的type集合, in order of first appearance
             */
            List<String> typeSet = new ArrayList<>();
            /**
             * 对每条报文，生成对应的Card
             */
            for (JsonElement object : objects) {
                Card card = null;

                /**通过字符串类型获取类，实例化对应的对象*/
                String type = object.getAsJsonObject().get("type").getAsString();

                // The type is recorded before the class match, so an unrecognized type still takes
                // an index and raises typeCount; e.g. UserCard, X, ImageCard gives ImageCard index
                // 2 and typeCount 3, though only two cards are built.
                if (!typeSet.contains(type)) {
                    typeSet.add(type);
                }
                // Types are matched against each card class's simple name, so renaming one of
                // these classes changes the string the API has to send.
                if (UserCard.class.getSimpleName().equals(type)) {//UserCard 头像（uri）
                    card = gson.fromJson(object, UserCard.class).create(mContext);
                } else if (ImageCard.class.getSimpleName().equals(type)) {//IMGCard
                    card = gson.fromJson(object, ImageCard.class).create(mContext);
                } else if (ContentCard.class.getSimpleName().equals(type)) {//Content
                    card = gson.fromJson(object, ContentCard.class).create(mContext);
                } else if (CommentCard.class.getSimpleName().equals(type)) {
                    card = gson.fromJson(object, CommentCard.class).create(mContext);
                } else if (LikeCard.class.getSimpleName().equals(type)) {
                    card = gson.fromJson(object, LikeCard.class).create(mContext);
                } else if (SeparatorCard.class.getSimpleName().equals(type)) {//填充
                    card = gson.fromJson(object, SeparatorCard.class).create(mContext);
                } else if (TwoCard.class.getSimpleName().equals(type)) {//两个CARD
                    card = gson.fromJson(object, TwoCard.class).create(mContext);
                } else if (ProfileCard.class.getSimpleName().equals(type)) {
                    card = gson.fromJson(object, ProfileCard.class).create(mContext);
                } else if (TitleCard.class.getSimpleName().equals(type)) {
                    card = gson.fromJson(object, TitleCard.class).create(mContext);
                } else if (MediaCard.class.getSimpleName().equals(type)) {
                    card = gson.fromJson(object, MediaCard.class).create(mContext);
                } else if (PicCard.class.getSimpleName().equals(type)) {
                    card = gson.fromJson(object, PicCard.class).create(mContext);
                } else if ("msg".equals(type)) {
                    // The one type not spelled as a class name: the string msg builds a
                    // SessionCard.
                    card = gson.fromJson(object, SessionCard.class).create(mContext);
                }

                // card is still null when no branch matched, and such entries are dropped here.
                if (card != null) {
                    // Each card gets the index of its type's first appearance, e.g. UserCard,
                    // ImageCard, UserCard: setType(0), setType(1), setType(0); typeCount is 2.
                    card.setType(typeSet.indexOf(type));
                    cards.add(card);
                }
            }

            data.setData(cards);
            data.setTypeCount(typeSet.size());

            //附加到结点上
            JsonElement pageElement = json.getAsJsonObject().get("pagination");
            // pagination, additionalData and config are each optional; a missing member leaves the
            // field at its default, while a present member that is not an object makes
            // getAsJsonObject throw.
            if (pageElement != null) {
                JsonObject pageObject = pageElement.getAsJsonObject();
                data.setPagination(gson.fromJson(pageObject, Pagination.class));
            }

            JsonElement additionalElement = json.getAsJsonObject().get("additionalData");
            if (additionalElement != null) {
                JsonObject additionalObject = additionalElement.getAsJsonObject();
                data.setAdditionalData(gson.fromJson(additionalObject, AdditionalData.class));
            }

            JsonElement configElement = json.getAsJsonObject().get("config");
            if (configElement != null) {
                JsonObject configObject = configElement.getAsJsonObject();
                data.setConfig(gson.fromJson(configObject, Config.class));
            }
            return data;
        }

    }

    /**
     * Holds the nextUrl value read from the response's pagination object.
     */
    public static class Pagination {
        private String nextUrl;

        public String getNextUrl() {
            return nextUrl;
        }

        public void setNextUrl(String nextUrl) {
            this.nextUrl = nextUrl;
        }
    }

}
