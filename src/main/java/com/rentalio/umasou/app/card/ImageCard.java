/*
 * Holds one image card's title, picture, object id, save flag and featured marker, and builds its
 * view wrapper through create. The nested MatchaCard's initView sizes the picture to the screen
 * width from the picture's aspect ratio, loads it, and makes a tap open JumpActivity with either
 * the media detail URI or the card's detail API. When save is "1", a long press offers to save the
 * picture. The view is drawn to a bitmap, createBitmap stamps a watermark in the top-right corner,
 * and saveBitmap writes a PNG from a worker thread, with the result toasted on the UI thread.
 * readFile is a separate stream-to-file copy helper.
 */
package com.rentalio.umasou.app.card;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.view.Display;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.rentalio.umasou.app.R;
import com.rentalio.umasou.app.activity.BaseActivity;
import com.rentalio.umasou.app.activity.JumpActivity;
import com.rentalio.umasou.app.api.UriApi;
import com.rentalio.umasou.app.image.MatchaLoader;
import com.rentalio.umasou.app.pojo.Picture;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ImageCard extends BaseCard {

    private String title;
    private String objId;
    /**
     * Its width and height drive the view sizing, so width must be non-zero, and height too
     * whenever the two differ, because both are used as divisors.
     */
    private Picture pic;
    /**
     * Only the exact string "1" turns on the long-press save dialog; null, empty or any other
     * value leaves the image without a long-click listener.
     */
    private String save;
    /**
     * The value "jing" shows the isJing badge over the card; anything else, including null, keeps
     * it invisible but still laid out.
     */
    private String featured;


    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getObjId() {
        return objId;
    }

    public void setObjId(String objId) {
        this.objId = objId;
    }

    public Picture getPic() {
        return pic;
    }

    public void setPic(Picture pic) {
        this.pic = pic;
    }

    public String getSave() {
        return save;
    }

    public void setSave(String save) {
        this.save = save;
    }


    public String getFeatured() {
        return featured;
    }

    public void setFeatured(String featured) {
        this.featured = featured;
    }

    /**
     * Each call builds a new view wrapper bound to this same card object, so later changes to the
     * card are seen by the listeners it installs.
     */
    public MatchaCard create(Context context) {
        return new MatchaCard(context, this);
    }

    /**
     * Copies the whole stream into the file in 1 KB chunks, overwriting any existing content, then
     * closes both streams, also when the copy fails.
     */
    public static void readFile(InputStream inSream, File file) throws Exception{
        FileOutputStream outStream = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[1024];
            int len = -1;
            while((len=inSream.read(buffer)) != -1){
                outStream.write(buffer, 0, len);
            }
        } finally {
            outStream.close();
            inSream.close();
        }
    }

    /**
     * Assumes its context is a BaseActivity: initView reads the display size through it and
     * saveBitmap posts toasts through it, both by casting.
     */
    public static class MatchaCard extends BaseMatchaCard {

        private ImageCard imageCard;
        /**
         * Kept so the worker thread can decode the watermark resource without going through
         * getContext.
         */
        private Context context;

        public MatchaCard(Context context, ImageCard imageCard) {
            super(context, imageCard, R.layout.card_image);
            this.context = context;
            this.imageCard = imageCard;
        }

        @Override
        protected void initView(final View parent) {

            if(imageCard != null){
                if(imageCard.getCellBg() != null){
                    // The cell background is stored without the leading '#', so one is prepended;
                    // Color.parseColor throws IllegalArgumentException if the rest is not a valid
                    // color.
                    int color = Color.parseColor("#"+ imageCard.getCellBg());
                    parent.findViewById(R.id.parent_layout).setBackgroundColor(color);
                }

                TextView tagView = (TextView) parent.findViewById(R.id.card_image_tag);
                // With no recommend tag, the whole tag layout is hidden, not just the text.
                if (!TextUtils.isEmpty(imageCard.getRecommendTag())) {
                    tagView.setText(imageCard.getRecommendTag());
                } else {
                	parent.findViewById(R.id.card_image_tag_layout).setVisibility(View.GONE);
                }

				final ImageView imageView = (ImageView) parent.findViewById(R.id.card_image_picture);

				Point size = new Point();
				// The screen size is used as the available width; the cast fails unless the card
				// was created with a BaseActivity context.
				BaseActivity activity = (BaseActivity) getContext();
				Display display = activity.getWindowManager().getDefaultDisplay();
				display.getSize(size);
				int screenWidth = size.x;
				final int screenHeight = size.y;
				// Non-square pictures get the small loading drawable as background while the image
				// loads, and square ones get the full-size one.
				if(imageCard.getPic().getHeight() != imageCard.getPic().getWidth()){
					Drawable drawable = parent.getResources().getDrawable(R.drawable.loading_small);
					imageView.setBackgroundDrawable(drawable);
                }else{
					Drawable drawable = parent.getResources().getDrawable(R.drawable.loading);
					imageView.setBackgroundDrawable(drawable);
				}
				int imgHeight;
				if(imageCard.isCardView()) {
					if(imageCard.getPic().getHeight() != imageCard.getPic().getWidth()){
						imageView.setScaleType(ImageView.ScaleType.FIT_XY);
						// This is integer division, so the ratio is truncated. An 800x600 picture
						// gives 1 and takes the 10 dp branch; a 900x300 picture gives 3 and takes
						// the 2 dp branch.
						if(imageCard.getPic().getWidth()/imageCard.getPic().getHeight() < 3){
							// Height follows the picture's aspect ratio at screen width. For a
							// 1080 px screen and an 800x600 picture, 1080*600/800 = 810, minus
							// dip2px of 10.
							imgHeight = screenWidth * imageCard.getPic().getHeight() / imageCard.getPic().getWidth() - BaseMatchaCard.dip2px(getContext(), 10);
						}else {
							imgHeight = screenWidth * imageCard.getPic().getHeight() / imageCard.getPic().getWidth() - BaseMatchaCard.dip2px(getContext(), 2);
						}
					}else {
						imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
						// For a square picture the ratio is 1, so the height is the screen width
						// minus dip2px of 20, and FIT_CENTER keeps the image unstretched inside
						// that box.
						imgHeight = screenWidth * imageCard.getPic().getHeight() / imageCard.getPic().getWidth() - BaseMatchaCard.dip2px(getContext(), 20);
					}

				}else {

					imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
					// Outside card view there is no trim, so the box has exactly the picture's
					// aspect ratio at screen width.
					imgHeight = screenWidth * imageCard.getPic().getHeight() / imageCard.getPic().getWidth();
				}
				// The width is always the full screen width; only the height varies by branch.
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(screenWidth, imgHeight);
				imageView.setLayoutParams(params);

				MatchaLoader.displayImage(imageCard.getPic().getUrl(), imageView);

                // An object id takes priority: when both it and a detail are present, only the
                // media detail link is wired; with neither, the image gets no click listener.
                if (imageCard.getObjId() != null) {
                    imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(getContext(), JumpActivity.class);
                            intent.putExtra("url", UriApi.getMediaDetailUri(imageCard.getObjId()));
                            intent.putExtra("title", "查看详情");
                            getContext().startActivity(intent);
                        }
                    });
                }else if(imageCard.getDetail() != null){
                    imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(getContext(), JumpActivity.class);
                            intent.putExtra("url", imageCard.getDetail().getApi());
                            intent.putExtra("title", imageCard.getDetail().getTitle());
                            getContext().startActivity(intent);
                        }
                    });
                }
                // The isEmpty test is redundant with the equals check but makes the null case
                // explicit: a null save value never reaches equals.
                if(!TextUtils.isEmpty(imageCard.getSave()) && imageCard.getSave().equals("1")) {
                    imageView.setLongClickable(true);
                    imageView.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            // The positive button, labelled as cancel, only dismisses; the save
                            // action sits on the negative button.
                            new AlertDialog.Builder(getContext()).setMessage("保存图片？").setTitle("提示")
                                    .setPositiveButton("取消", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }

                                    }).setNegativeButton("保存", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The view is drawn here, on the UI thread, at any size;
                                    // watermarking and PNG compression run on a new thread, so the
                                    // toast afterwards has to be posted back to the UI thread.
                                    final Bitmap bitmap = Bitmap.createBitmap(imageView.getWidth(), imageView.getHeight(), Bitmap.Config.RGB_565);
                                    // The drawing captures whatever the ImageView currently shows,
                                    // including the loading background if the image has not
                                    // arrived yet.
                                    imageView.draw(new Canvas(bitmap));
                                    new Thread() {
                                        @Override
                                        public void run() {
                                            // The watermark is decoded on the worker thread each
                                            // time, through the context stored at construction.
                                            Bitmap markBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_watermark);
                                            // The view snapshot is copied into a new ARGB_8888
                                            // bitmap with the watermark drawn on top, so the saved
                                            // file is the displayed size, not the source picture's
                                            // size.
                                            Bitmap resultBitmap = createBitmap(bitmap, markBitmap);
                                            saveBitmap(resultBitmap);
                                        }
                                    }.start();
                                }
                                    }).create().show();
                            // The long press is consumed, so lifting the finger fires no click.
                            return true;
                        }
                    });
                }
                if(!TextUtils.isEmpty(imageCard.getTitle())){
                    TextView textView = (TextView) parent.findViewById(R.id.card_image_picCnt);
                    textView.setText(imageCard.getTitle());
                    textView.setVisibility(View.VISIBLE);
                }else{
                    parent.findViewById(R.id.card_image_picCnt).setVisibility(View.GONE);
                }
            }
            if(imageCard.getDetail() != null && imageCard.getDetail().getTitle() != null && imageCard.getDetail().getTitle().equals("设置城市")){
                Intent intent = new Intent(getContext(), JumpActivity.class);
                intent.putExtra("url", imageCard.getDetail().getApi());
                intent.putExtra("title", imageCard.getDetail().getTitle());
                getContext().startActivity(intent);
            }
            if(imageCard.getFeatured() != null && imageCard.getFeatured().equals("jing")){
            	parent.findViewById(R.id.isJing).setVisibility(View.VISIBLE);
            	parent.findViewById(R.id.isJing).bringToFront();
            }else{
            	parent.findViewById(R.id.isJing).setVisibility(View.INVISIBLE);
            }
        }
        public void saveBitmap(Bitmap mBitmap) {
            // The name is a second-resolution timestamp plus a random number from 0 to 99, so two
            // saves in the same second usually get different names.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd-HHmmss");// 设置日期格式
            // Math.random()*100 is below 100, so the cast yields 0 to 99 and the name ends in one
            // or two digits before ".png".
            String filename = dateFormat.format(new Date())+(int) (Math.random() * 100)+".png";
            saveBitmap(filename, mBitmap);
        }
        public void saveBitmap(String bitName, Bitmap mBitmap) {
            // Written under DCIM/Camera, made here if missing. A failed write is printed and told
            // to the user, and nothing is scanned.
            File f = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)+ "/Camera/" + bitName);

            try {
                f.getParentFile().mkdirs();
                // If the file already exists, createNewFile just returns false, and the
                // FileOutputStream below truncates and overwrites it.
                f.createNewFile();
                FileOutputStream fOut = new FileOutputStream(f);
                try {
                    // PNG is lossless, so the quality argument of 100 has no effect on the output.
                    mBitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
                    fOut.flush();
                } finally {
                    // Closing in finally releases the file handle even when flush throws; the
                    // IOException then reaches the catch and the failure toast.
                    fOut.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                ((BaseActivity)getContext()).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getContext(), "保存失败", Toast.LENGTH_SHORT).show();
                    }
                });
                return;
            }
            // The scanner broadcast makes the gallery index the new file; it is sent only after a
            // successful write.
            Uri imageUri = Uri.fromFile(f);
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            intent.setData(imageUri);
            getContext().sendBroadcast(intent);

			((BaseActivity)getContext()).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(getContext(), "保存成功", Toast.LENGTH_SHORT).show();
				}
			});

		}
        /**
         * A null source returns null. Otherwise the result is a new ARGB_8888 bitmap of the source
         * size with the source drawn at the origin and the watermark on top.
         */
        private Bitmap createBitmap( Bitmap src, Bitmap watermark ) {
            if( src == null ) {
                return null;
            }

            int w = src.getWidth();
            int h = src.getHeight();
            int ww = watermark.getWidth();
            int wh = watermark.getHeight();

            Bitmap newb = Bitmap.createBitmap( w, h, Bitmap.Config.ARGB_8888 );// 创建一个新的和SRC长度宽度一样的位图
            Canvas cv = new Canvas( newb );

            cv.drawBitmap( src, 0, 0, null );

            // The watermark is placed 20 px from the top and right edges. With w = 1080 and a 200
            // px wide watermark, x = 1080 - 200 - 20 = 860. A watermark wider than w - 20 starts
            // off the left edge.
            cv.drawBitmap( watermark, w - ww-20, 20, null);// 在src的右上角画入水印

            cv.save();

            cv.restore();
            return newb;
        }
    }
}
