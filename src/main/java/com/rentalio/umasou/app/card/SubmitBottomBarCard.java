/*
 * Turns a bottom bar into a form submit button: tapping it gathers values from the sibling cards
 * and posts them to the card's detail API. create hands the list of cards on the same screen to
 * the MatchaCard, which keeps that list object and reads it only at tap time. The request is built
 * with ListApi.jump and queued through NetworkManager in doRequest. The response decides between
 * closing the screen and showing a message.
 */
package com.rentalio.umasou.app.card;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.rentalio.umasou.app.R;
import com.rentalio.umasou.app.api.BaseApi;
import com.rentalio.umasou.app.api.ListApi;
import com.rentalio.umasou.app.network.CustomRequest;
import com.rentalio.umasou.app.network.NetworkManager;

import it.gmariotti.cardslib.library.internal.Card;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SubmitBottomBarCard extends BottomBarCard {

    public static class MatchaCard extends BaseMatchaCard {

        private SubmitBottomBarCard submitBottomBarCard;
        private Context context;

        public List<Card> getCards() {
            return cards;
        }

        public void setCards(List<Card> cards) {
            this.cards = cards;
        }

        /**
         * Each card in this list that implements EditAbleCard contributes one field to the
         * submission; other cards are skipped.
         */
        private List<Card> cards;

        public MatchaCard(Context context, SubmitBottomBarCard submitBottomBarCard, List<Card> cards) {
            super(context, submitBottomBarCard, R.layout.card_bottombar);
            this.submitBottomBarCard = submitBottomBarCard;
            this.context = context;
            this.cards = cards;
        }

        @Override
        protected void initView(View view) {
            try {
                if (submitBottomBarCard != null) {
                    TextView textView = (TextView) view.findViewById(R.id.bottom_card_title);
                    textView.setText(submitBottomBarCard.getTitle());
                    RelativeLayout barLayout = (RelativeLayout) view.findViewById(R.id.bottom_card_layout);
                    barLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Keys are the cards' field names, so a duplicate field keeps the
                            // value from the later card in list order.
                            Map<String, String> params = new HashMap<String, String>();
                            // With no card list, nothing is sent and the tap does nothing.
                            if (getCards() != null) {
                                for (int i = 0; i < getCards().size(); i++) {
                                    if (getCards().get(i) instanceof EditAbleCard) {
                                        params.put(((EditAbleCard) getCards().get(i)).getField(), ((EditAbleCard) getCards().get(i)).getValue());
                                    }
                                }
                                try {
                                    // A null detail, or any failure while building the request,
                                    // throws inside this try and is only logged, so no request is
                                    // queued.
                                    CustomRequest customRequest = ListApi.jump(context, submitBottomBarCard.getDetail().getApi(), new BaseApi.Listener() {
                                        @Override
                                        public void onResponse(JSONObject jsonObject) {
                                            try {
                                                // succ must be present and equal to 1 to count as
                                                // success; a success toast then shows and the
                                                // hosting screen finishes, which requires context to
                                                // be an Activity.
                                                if (jsonObject.has("succ") && jsonObject.getInt("succ") == 1) {
                                                    Toast.makeText(getContext(), "创建成功", Toast.LENGTH_SHORT).show();
                                                    ((Activity) context).finish();
                                                } else if (jsonObject.has("msg") && jsonObject.getString("msg") != null) {
                                                    // Otherwise the server's msg is shown; if neither
                                                    // key is present, a generic prompt to fill in the
                                                    // information correctly is shown.
                                                    Toast.makeText(getContext(), jsonObject.getString("msg"), Toast.LENGTH_SHORT).show();
                                                } else {
                                                    Toast.makeText(getContext(), "请正确填写信息", Toast.LENGTH_SHORT).show();
                                                }
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }

                                    }, params);

                                    doRequest(context, customRequest);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        protected void doRequest(Context context, CustomRequest request) {
            // The tag is the runtime class's simple name, so the request queue can cancel these
            // requests as a group by that tag.
            request.setTag(this.getClass().getSimpleName());
            NetworkManager.getInstance(context).getRequestQueue().add(request);
        }
    }

    public SubmitBottomBarCard.MatchaCard create(Context context, List<Card> cards){
        return new SubmitBottomBarCard.MatchaCard(context,this,cards);
    }
}
