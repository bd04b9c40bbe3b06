/*
 * Holds a list of pictures and shows it in one of two ways, chosen in the inner MatchaCard's
 * initView. If the list is empty or the first picture has a zero width or height, the pictures
 * become a row of equal-width text tabs. Tapping a tab highlights it, stores its index in the
 * static select field and posts a CardsRefreshListBySelfUrlEvent on EventBus with that picture's
 * detail API. Otherwise each picture is drawn at 1.5 times its size in an equal-width cell, and a
 * tap follows its detail through UrlJump. Because select is static, a tab chosen by a tap
 * overrides the data's own selected flags for every MatchaCard built after it.
 */
package com.rentalio.umasou.app.card;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rentalio.umasou.app.R;
import com.rentalio.umasou.app.event.CardsRefreshListBySelfUrlEvent;
import com.rentalio.umasou.app.pojo.Detail;
import com.rentalio.umasou.app.pojo.Picture;
import com.rentalio.umasou.app.util.BitmapLoader;
import com.rentalio.umasou.app.util.UrlJump;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public class PicsCard extends BaseCard{
     /**
      * In tab mode only titles, selected flags and detail APIs are read. In picture mode each
      * element must have a non-null pic.
      */
     private SinglePic[] pics;
    private String height;
    private String selectEffect;

    public SinglePic[] getPics() {
        return pics;
    }

    public void setPics(SinglePic[] pics) {
        this.pics = pics;
    }

    public String getHeight() {
        return height;
    }

    public void setHeight(String height) {
        this.height = height;
    }

    public String getSelectEffect() {
        return selectEffect;
    }

    public void setSelectEffect(String selectEffect) {
        this.selectEffect = selectEffect;
    }

    public MatchaCard create(Context context) {
        return new MatchaCard(context, this);
    }

    /**
     * select is static, so it is shared by every instance and outlives any one view. The value -1
     * means no tab has been tapped yet.
     */
    public static class MatchaCard extends BaseMatchaCard {
        private Context context;
        private PicsCard picsCard;
        public static int select=-1;

        public MatchaCard(Context context, PicsCard card) {
            super(context, card, R.layout.card_pics);
            this.picsCard = card;
            this.context=context;
        }

        @Override
        protected void initView(View view) {
            if (picsCard != null) {
                // The length check comes first and short-circuits, so an empty list never reaches
                // the index-0 lookup. For example, a first picture of 0x120 picks tab mode.
                if(picsCard.getPics().length==0 || picsCard.getPics()[0].getPic().getWidth()==0 || picsCard.getPics()[0].getPic().getHeight()==0){//多分支
                    view.findViewById(R.id.pics_switch).setVisibility(View.VISIBLE);
                    LinearLayout layout= (LinearLayout) view.findViewById(R.id.pics_switch);
                    // Here the height must hold a decimal integer, because parseInt throws on null
                    // or non-numeric text.
                    LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,dip2px(context,Integer.parseInt(picsCard.getHeight())));
                    layout.setOrientation(LinearLayout.HORIZONTAL);
                    layout.setLayoutParams(params);
                    if(picsCard.getBackground()!=null)
                        layout.setBackgroundColor(Color.parseColor("#"+picsCard.getBackground()));
                    else
                        layout.setBackgroundColor(Color.parseColor("#ffffff"));
                    // The list keeps the tabs in order, so a click can find its index by comparing
                    // each entry with the clicked view.
                    List<RelativeLayout> layoutList=new ArrayList<RelativeLayout>();//保存已经加入的item

                    // The container is cleared first, so a rebuild does not add a second set of
                    // tabs.
                    layout.removeAllViews();
                    for(int t=0;t<picsCard.getPics().length;t++) {
                        SinglePic picture = picsCard.getPics()[t];
                        //动态生成每一个分支项
                        RelativeLayout itemLayout = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.pics_card_item,null);
                        // Each tab gets weight 1, so n tabs split the row width equally.
                        LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.MATCH_PARENT,1);
                        itemLayout.setLayoutParams(itemParams);
                        layout.addView(itemLayout);
                        layoutList.add(itemLayout);
                        //设置标题及其选中状态
                        TextView titleView=(TextView) itemLayout.findViewById(R.id.pics_sub_title);
                        titleView.setText(picture.getTitle());
                        // Before any tap, the data's selected flags decide the highlight, and more
                        // than one tab can be marked. After a tap, only the tab at the stored
                        // index is highlighted.
                        if(select==-1) {
                            notBeSelectByTextView(titleView);
                            if (picture.getSelected() != null && picture.getSelected().equals("1")) {//当前选中
                                beSelectByTextView(titleView);
                            }
                        }else{//已经选中
                            notBeSelectByTextView(titleView);
                            if(t==select)
                                beSelectByTextView(titleView);
                        }
                        itemLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // pos stays 0 if no entry matches v, and the first tab is then
                                // highlighted in the data sense.
                                int pos=0;
                                for(int i=0;i<layoutList.size();i++){
                                    RelativeLayout item=layoutList.get(i);
                                    TextView textView=(TextView)item.findViewById(R.id.pics_sub_title);
                                    notBeSelectByTextView(textView);
                                    if(layoutList.get(i)==v)
                                        pos=i;
                                }
                                // The index is stored in the shared static field, so tab views
                                // built afterwards highlight this position. For example, a tap on
                                // the second of three tabs stores 1.
                                select=pos;//设置当前选中的position
                                View tappedTitle=v.findViewById(R.id.pics_sub_title);
                                beSelectByTextView((TextView)tappedTitle);

                                // Each tab's detail must be non-null here, because its API is read
                                // without a check.
                                EventBus.getDefault().post(new CardsRefreshListBySelfUrlEvent(picsCard.getPics()[pos].getDetail().getApi()));
                            }

                        });
                    }
                    // The borders are only set in tab mode. INVISIBLE hides a border but keeps its
                    // space in the layout.
                    if(picsCard.getBorderTop()==true){
                        view.findViewById(R.id.border_top).setVisibility(View.VISIBLE);
                    }else{
                        view.findViewById(R.id.border_top).setVisibility(View.INVISIBLE);
                    }
                    if(picsCard.getBorderBottom()==true){
                        view.findViewById(R.id.border_bottom).setVisibility(View.VISIBLE);
                    }else{
                        view.findViewById(R.id.border_bottom).setVisibility(View.INVISIBLE);
                    }
                }else{//图片集合
                    view.findViewById(R.id.pics_ordin).setVisibility(View.VISIBLE);
                    LinearLayout layout = (LinearLayout) view.findViewById(R.id.card_pics_layout);
                    // Without a height, the container keeps the size set in the layout file.
                    if (picsCard.getHeight() != null) {
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, dip2px(getContext(), Integer.valueOf(picsCard.getHeight())));
                        layout.setLayoutParams(params);
                    }

                    // The container is cleared before adding, so a rebuild does not repeat the
                    // pictures.
                    layout.removeAllViews();
                    for (SinglePic picture : picsCard.getPics()
                            ) {
                        View itemView = LayoutInflater.from(getContext()).inflate(R.layout.listview_item_pic, null);
                        ImageView image = (ImageView) itemView.findViewById(R.id.item_pic);
                        BitmapLoader.loadFile(getContext(), picture.getPic().getFile(), picture.getPic().getUrl(), image);

                        //图片放大1.5倍
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dip2px(getContext(), (int) (picture.getPic().getWidth() * 1.5)), dip2px(getContext(), (int) (picture.getPic().getHeight() * 1.5)));
                        image.setLayoutParams(params);
                        // setPadding takes pixels, so this inset is 20 raw pixels whatever the
                        // screen density.
                        image.setPadding(20, 20, 20, 20);

                        // Only a border value of 1 draws the square border; any other value,
                        // including the int default 0, draws none.
                        if (picture.getBorder() == 1) {
                            itemView.setBackgroundResource(R.drawable.square_border);
                        }

                        //各项平分父窗口宽度
                        LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.FILL_PARENT);
                        itemParams.weight = 1;
                        itemParams.width = 0;
                        itemView.setLayoutParams(itemParams);

                        // A picture without a detail gets no click listener.
                        if (picture.getDetail() != null) {
                            itemView.setOnClickListener(UrlJump.onClick(getContext(), picture.getDetail()));
                        }
                        layout.addView(itemView);
                    }
                }
            }
        }
        /**
         * Marks a title as chosen: red text with fake bold. It uses the context stored in the
         * constructor.
         */
        public  void beSelectByTextView(TextView view){
            view.setTextColor(context.getResources().getColor(R.color.shise_red));
            view.getPaint().setFakeBoldText(true);
        }
        /**
         * The reverse of beSelectByTextView: black_overlay text and no fake bold. Each refresh
         * clears every title this way before one is highlighted.
         */
        public  void notBeSelectByTextView(TextView view){
            view.setTextColor(context.getResources().getColor(R.color.black_overlay));
            view.getPaint().setFakeBoldText(false);
        }

    }

    /**
     * Data for one entry. It is used as a picture with an optional border and tap target, or as a
     * tab where selected "1" marks the initially chosen tab.
     */
    class SinglePic {
        private Picture pic;
        private int border;
        private Detail detail;
        private String title;
        private String selected;

        public Picture getPic() {
            return pic;
        }

        public void setPic(Picture pic) {
            this.pic = pic;
        }

        public int getBorder() {
            return border;
        }

        public void setBorder(int border) {
            this.border = border;
        }

        public Detail getDetail() {
            return detail;
        }

        public void setDetail(Detail detail) {
            this.detail = detail;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getSelected() {
            return selected;
        }

        public void setSelected(String selected) {
            this.selected = selected;
        }
    }

}
