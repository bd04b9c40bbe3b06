/*
 * Holds one order entry (a title, an image and a large button plus an optional small button) and
 * renders it through the nested MatchaCard view. create wraps the data object in a MatchaCard
 * bound to the card_order layout. initView then reads the button data back to choose between a
 * single full-width button and a large/small pair. Each button's type string decides what a tap
 * does: open a screen, start a WeChat payment built from a server response, or post to the
 * button's api after a confirm or text-input dialog. Successful posts send CardsRefreshListEvent
 * on the default EventBus so subscribers can reload the card list.
 */
package com.rentalio.umasou.app.card;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.rentalio.umasou.app.R;
import com.rentalio.umasou.app.activity.BaseActivity;
import com.rentalio.umasou.app.activity.JumpActivity;
import com.rentalio.umasou.app.activity.WebActivity;
import com.rentalio.umasou.app.api.ActionApi;
import com.rentalio.umasou.app.api.BaseApi;
import com.rentalio.umasou.app.config.Constants;
import com.rentalio.umasou.app.event.CardsRefreshListEvent;
import com.rentalio.umasou.app.event.PostPicEvent;
import com.rentalio.umasou.app.image.MatchaLoader;
import com.rentalio.umasou.app.pojo.Detail;
import com.rentalio.umasou.app.pojo.LargeButton;
import com.rentalio.umasou.app.pojo.SmallButton;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import de.greenrobot.event.EventBus;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderCard extends BaseCard {
    /**
     * Shown in order_title after the button setup in initView, whichever layout is chosen.
     */
    private String title;
    /**
     * initView reads getImage().getUrl() without a null check, so this must be set before the card
     * is rendered.
     */
    private OrderCard.Image image;
    /**
     * Read on both layouts without a null check, so every order card needs one; its type string
     * selects the click behaviour.
     */
    private LargeButton largeButton;
    /**
     * A null small button is what selects the single full-width button layout.
     */
    private SmallButton smallButton;
    private ProductDetail productDetail;

    public String getTitle() {
        return this.title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public OrderCard.Image getImage() {
        return this.image;
    }

    public void setImage(OrderCard.Image image) {
        this.image = image;
    }

    public LargeButton getLargeButton() {
        return this.largeButton;
    }

    public void setLargeButton(LargeButton largeButton) {
        this.largeButton = largeButton;
    }

    public SmallButton getSmallButton() {
        return this.smallButton;
    }

    public void setSmallButton(SmallButton smallButton) {
        this.smallButton = smallButton;
    }

    public OrderCard.ProductDetail getProductDetail() {
        return this.productDetail;
    }

    public void setProductDetail(OrderCard.ProductDetail productDetail) {
        this.productDetail = productDetail;
    }

    /**
     * Each call builds a new view wrapper that holds this instance itself, so the wrapper sees the
     * values the setters last stored.
     */
    public MatchaCard create(Context context) {
        return new MatchaCard(context, this);
    }

    private class ProductDetail {
        private Detail detail;

        public Detail getDetail() {
            return this.detail;
        }

        public void setDetail(Detail detail) {
            this.detail = detail;
        }
    }

    /**
     * Carries only the URL that initView passes to MatchaLoader for the order picture.
     */
    private class Image {
        private String url;

        public String getUrl() {
            return this.url;
        }

        public void setUrl(String url) {
            this.url = url;
        }
    }

    /**
     * Binds an OrderCard to the card_order layout; orderCard keeps the typed reference that
     * initView and every click listener read.
     */
    public static class MatchaCard extends BaseMatchaCard {
        private OrderCard orderCard;

        public MatchaCard(Context context, OrderCard card) {
            super(context, card, R.layout.card_order);
            this.orderCard = card;
        }

        /**
         * Listeners re-read orderCard at click time instead of copying values. The casts to
         * Activity and BaseActivity require the card's context to be an activity of that type.
         */
        @Override
        protected void initView(final View parent) {
            ImageView orderImg = (ImageView) parent.findViewById(R.id.order_img);
            Button singleButton = (Button) parent.findViewById(R.id.single_button);
            Button largeButton = (Button) parent.findViewById(R.id.large_button);
            Button smallButton = (Button) parent.findViewById(R.id.small_button);
            TextView orderTitle = (TextView) parent.findViewById(R.id.order_title);
            // No small button means the single full-width button layout.
            if (this.orderCard.getSmallButton() == null) {
                // The unused pair is set to GONE rather than INVISIBLE, so it takes no space in
                // the layout.
                largeButton.setVisibility(View.GONE);
                smallButton.setVisibility(View.GONE);
                singleButton.setVisibility(View.VISIBLE);
                singleButton.setText(this.orderCard.getLargeButton().getTitle());
                // Only type "detail" makes the single button active; any other type, including
                // null, leaves it unclickable. Testing for null before equals avoids a
                // NullPointerException when type is missing.
                if (this.orderCard.getLargeButton().getType() != null && this.orderCard.getLargeButton().getType().equals("detail")) {
                    singleButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            // Started for a result with REQUEST_REFRESH as request code, so the
                            // outcome comes back to the hosting activity's onActivityResult. The
                            // detail's api becomes the url extra and the detail's title the title
                            // extra.
                            Intent intent = new Intent(MatchaCard.this.getContext(), JumpActivity.class);
                            intent.putExtra("url", MatchaCard.this.orderCard.getLargeButton().getDetail().getApi());
                            intent.putExtra("title", MatchaCard.this.orderCard.getLargeButton().getDetail().getTitle());
                            ((Activity) MatchaCard.this.getContext()).startActivityForResult(intent, Constants.REQUEST_REFRESH);
                        }
                    });
                } else {
                    singleButton.setClickable(false);
                }

                // Colors arrive as hex digits without a leading '#': "FF5500" becomes "#FF5500".
                // Color.parseColor throws IllegalArgumentException for anything it cannot parse. A
                // null color falls back to the red background and white text.
                if (this.orderCard.getLargeButton().getBgColor() != null) {
                    singleButton.setBackgroundColor(Color.parseColor("#" + this.orderCard.getLargeButton().getBgColor()));
                } else {
                    singleButton.setBackgroundColor(this.getContext().getResources().getColor(R.color.shise_red));
                }

                if (this.orderCard.getLargeButton().getTitleColor() != null) {
                    singleButton.setTextColor(Color.parseColor("#" + this.orderCard.getLargeButton().getTitleColor()));
                } else {
                    singleButton.setTextColor(this.getContext().getResources().getColor(R.color.common_white));
                }
            } else {
                // In the two-button layout the large button defaults to red on white text and the
                // small button to gray on white text.
                largeButton.setVisibility(View.VISIBLE);
                smallButton.setVisibility(View.VISIBLE);
                singleButton.setVisibility(View.GONE);
                largeButton.setText(this.orderCard.getLargeButton().getTitle());
                smallButton.setText(this.orderCard.getSmallButton().getTitle());
                if (this.orderCard.getLargeButton().getBgColor() != null) {
                    largeButton.setBackgroundColor(Color.parseColor("#" + this.orderCard.getLargeButton().getBgColor()));
                } else {
                    largeButton.setBackgroundColor(this.getContext().getResources().getColor(R.color.shise_red));
                }

                if (this.orderCard.getLargeButton().getTitleColor() != null) {
                    largeButton.setTextColor(Color.parseColor("#" + this.orderCard.getLargeButton().getTitleColor()));
                } else {
                    largeButton.setTextColor(this.getContext().getResources().getColor(R.color.common_white));
                }

                if (this.orderCard.getSmallButton().getBgColor() != null) {
                    smallButton.setBackgroundColor(Color.parseColor("#" + this.orderCard.getSmallButton().getBgColor()));
                } else {
                    smallButton.setBackgroundColor(this.getContext().getResources().getColor(R.color.common_gray));
                }

                if (this.orderCard.getSmallButton().getTitleColor() != null) {
                    smallButton.setTextColor(Color.parseColor("#" + this.orderCard.getSmallButton().getTitleColor()));
                } else {
                    smallButton.setTextColor(this.getContext().getResources().getColor(R.color.common_white));
                }

                // The large button's type is tested against "pay", "confirm", "detail" and "input"
                // in that order; an unmatched or null type leaves it unclickable.
                if (this.orderCard.getLargeButton().getType() != null && this.orderCard.getLargeButton().getType().equals("pay")) {
                    largeButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            try {
                                // Posts payIds to the button's own api; the response's payData
                                // object supplies the server-signed fields of a WeChat PayReq.
                                String api = MatchaCard.this.orderCard.getLargeButton().getApi();
                                Map<String, String> paramsMap = new HashMap<>();
                                paramsMap.put("payIds", MatchaCard.this.orderCard.getLargeButton().getPayIds());
                                ((BaseActivity) MatchaCard.this.getContext()).doRequest(ActionApi.doPost(MatchaCard.this.getContext(), api, paramsMap, new BaseApi.Listener() {
                                    public void onResponse(JSONObject resp) {
                                        PayReq req = new PayReq();
                                        JSONObject payData = resp.optJSONObject("payData");
                                        // If payData is absent nothing happens. If any of the six
                                        // fields is missing, getString throws JSONException, the
                                        // stack trace is printed and no request reaches WeChat.
                                        if (payData != null) {
                                            try {
                                                // appId comes from local constants and the rest from
                                                // the server. The API instance is registered under
                                                // that same id before sendReq hands the payment to
                                                // the WeChat app.
                                                req.appId = Constants.WeiXin.APP_ID;
                                                req.partnerId = payData.getString("partnerId");
                                                req.prepayId = payData.getString("prepayId");
                                                req.packageValue = payData.getString("package");
                                                req.nonceStr = payData.getString("nonceStr");
                                                req.timeStamp = payData.getString("timeStamp");
                                                req.sign = payData.getString("sign");
                                                IWXAPI msgApi = WXAPIFactory.createWXAPI(MatchaCard.this.getContext(), null);
                                                msgApi.registerApp(Constants.WeiXin.APP_ID);
                                                msgApi.sendReq(req);
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }

                                        }
                                    }
                                }, new Response.ErrorListener() {
                                    public void onErrorResponse(VolleyError error) {
                                        // Shown for any Volley error, including timeouts and
                                        // server error codes, as a long network-failure toast.
                                        Toast.makeText(MatchaCard.this.getContext(), "网络连接失败,请检查网络状态", Toast.LENGTH_LONG).show();
                                    }
                                }));
                            } catch (Exception e) {
                                // Catches anything thrown while building or queuing the request,
                                // such as a ClassCastException when the context is not a
                                // BaseActivity, and only logs it.
                                e.printStackTrace();
                            }

                        }
                    });
                } else if (this.orderCard.getLargeButton().getType() != null && this.orderCard.getLargeButton().getType().equals("confirm")) {
                    largeButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(MatchaCard.this.getContext());
                            // Null confirm text becomes an empty string before the dialog is
                            // built. The positive button posts to the button's api with an empty
                            // parameter map.
                            builder.setMessage(MatchaCard.this.orderCard.getLargeButton().getConfirmDesc() == null ? "" : MatchaCard.this.orderCard.getLargeButton().getConfirmDesc()).setTitle(MatchaCard.this.orderCard.getLargeButton().getConfirmTitle() == null ? "" : MatchaCard.this.orderCard.getLargeButton().getConfirmTitle()).setPositiveButton("确认", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    ((BaseActivity) MatchaCard.this.getContext()).doRequest(ActionApi.doPost(MatchaCard.this.getContext(), MatchaCard.this.orderCard.getLargeButton().getApi(), new HashMap(), new BaseApi.Listener() {
                                        public void onResponse(JSONObject resp) {
                                            Log.i("DemoLog", "largeButton - resp : " + resp.toString());
                                            // Success means succ equals 1. optInt yields 0 when
                                            // the key is absent, so a response without succ counts
                                            // as failure and toasts msg, which optString returns
                                            // as "" when missing.
                                            if (resp.optInt("succ") == 1) {
                                                EventBus.getDefault().post(new CardsRefreshListEvent());
                                            } else {
                                                Toast.makeText(MatchaCard.this.getContext(), resp.optString("msg"), Toast.LENGTH_SHORT).show();
                                            }

                                        }
                                    }));
                                    // The dialog closes right after the request is queued, without
                                    // waiting for the response.
                                    dialog.dismiss();
                                }
                            }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            builder.create().show();
                        }
                    });
                } else if (this.orderCard.getLargeButton().getType() != null && this.orderCard.getLargeButton().getType().equals("detail")) {
                    largeButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            // Only whether action is non-null is checked, not its value. When set,
                            // the tap broadcasts PostPicEvent instead of opening a page.
                            if (MatchaCard.this.orderCard.getLargeButton().getAction() != null) {
                                EventBus.getDefault().post(new PostPicEvent());
                            } else {
                                Intent intent = new Intent(MatchaCard.this.getContext(), WebActivity.class);
                                intent.putExtra("url", MatchaCard.this.orderCard.getLargeButton().getUrl());
                                // The web page title is the button's own title, not the card
                                // title.
                                intent.putExtra("title", MatchaCard.this.orderCard.getLargeButton().getTitle());
                                MatchaCard.this.getContext().startActivity(intent);
                            }
                        }
                    });
                } else if (this.orderCard.getLargeButton().getType() != null && this.orderCard.getLargeButton().getType().equals("input")) {
                    largeButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            AlertDialog.Builder editDialog = new AlertDialog.Builder(MatchaCard.this.getContext());
                            // A new EditText is built on each tap, so text typed into an earlier
                            // dialog does not carry over. Its contents are posted under the key
                            // "value", possibly as an empty string.
                            final EditText editText = new EditText(MatchaCard.this.getContext());
                            editDialog.setTitle(MatchaCard.this.orderCard.getLargeButton().getInputTitle()).setMessage(MatchaCard.this.orderCard.getLargeButton().getInputDesc()).setView(editText).setPositiveButton("确认", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    Map<String, String> params = new HashMap<>();
                                    params.put("value", editText.getText().toString());
                                    ((BaseActivity) MatchaCard.this.getContext()).doRequest(ActionApi.doPost(MatchaCard.this.getContext(), MatchaCard.this.orderCard.getLargeButton().getApi(), params, new BaseApi.Listener() {
                                        public void onResponse(JSONObject response) {
                                            // Uses the same succ/msg convention as the confirm
                                            // branches: 1 triggers a list refresh, and anything
                                            // else, including a missing key, shows msg.
                                            if (response.optInt("succ") == 1) {
                                                EventBus.getDefault().post(new CardsRefreshListEvent());
                                            } else {
                                                Toast.makeText(MatchaCard.this.getContext(), response.optString("msg"), Toast.LENGTH_SHORT).show();
                                            }

                                        }
                                    }));
                                }
                            }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            editDialog.show();
                        }
                    });
                } else {
                    largeButton.setClickable(false);
                }

                // The small button handles only "confirm" and "detail"; any other type attaches no
                // listener.
                if (this.orderCard.getSmallButton().getType() != null && this.orderCard.getSmallButton().getType().equals("confirm")) {
                    smallButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(MatchaCard.this.getContext());
                            builder.setMessage(MatchaCard.this.orderCard.getSmallButton().getConfirmDesc() == null ? "" : MatchaCard.this.orderCard.getSmallButton().getConfirmDesc()).setTitle(MatchaCard.this.orderCard.getSmallButton().getConfirmTitle() == null ? "" : MatchaCard.this.orderCard.getSmallButton().getConfirmTitle()).setPositiveButton("确认", new DialogInterface.OnClickListener() {
                                // Mirrors the large button's confirm flow but posts to the small
                                // button's api with no parameters.
                                public void onClick(DialogInterface dialog, int which) {
                                    ((BaseActivity) MatchaCard.this.getContext()).doRequest(ActionApi.doPost(MatchaCard.this.getContext(), MatchaCard.this.orderCard.getSmallButton().getApi(), new HashMap(), new BaseApi.Listener() {
                                        public void onResponse(JSONObject resp) {
                                            Log.i("DemoLog", "resp : " + resp.toString());
                                            if (resp.optInt("succ") == 1) {
                                                EventBus.getDefault().post(new CardsRefreshListEvent());
                                            } else {
                                                Toast.makeText(MatchaCard.this.getContext(), resp.optString("msg"), Toast.LENGTH_SHORT).show();
                                            }

                                        }
                                    }));
                                }
                            }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            builder.create().show();
                        }
                    });
                } else if (this.orderCard.getSmallButton().getType() != null && this.orderCard.getSmallButton().getType().equals("detail")) {
                    smallButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            // Opens the small button's url in WebActivity, titled with the small
                            // button's own title.
                            Intent intent = new Intent(MatchaCard.this.getContext(), WebActivity.class);
                            intent.putExtra("url", MatchaCard.this.orderCard.getSmallButton().getUrl());
                            intent.putExtra("title", MatchaCard.this.orderCard.getSmallButton().getTitle());
                            MatchaCard.this.getContext().startActivity(intent);
                        }
                    });
                }
            }

            // Runs after either layout branch, so both layouts show the image and title.
            MatchaLoader.displayImage(this.orderCard.getImage().getUrl(), orderImg);
            orderTitle.setText(this.orderCard.getTitle());
        }
    }
}
