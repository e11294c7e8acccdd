/*
 * Builds a popup menu whose visible items and click actions depend on which screen opened it,
 * given as a MenuKind. The constructor inflates one layout that holds every possible item. Each
 * branch wires listeners on the items that kind uses and hides the rest with GONE. Each action
 * casts the host Activity to the class that kind expects (ArticleMainActivity,
 * ArticleDetailActivity, AnnounceMainPager or AnnounceMain), calls into it, then dismisses the
 * popup, so the caller must pass a matching activity. A finger lifted on the root view above the
 * first menu block also dismisses the popup.
 */
package net.pelvonia.android.work.article;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import net.pelvonia.android.utilities.ToolHelper;
import net.pelvonia.android.work.announce.AnnounceMain;
import net.pelvonia.android.work.announce.AnnounceMainPager;
import net.pelvonia.oa.R;

//顶部弹出菜单
public class ArticleTopRightMenu extends PopupWindow{

    /**
     * An Activity is required rather than a plain Context because the actions cast it to screen
     * classes and the last item calls finish(); kind picks which branch below configures the
     * items.
     */
    public ArticleTopRightMenu(final Activity context, MenuKind kind) {
        super(context);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        final View mMenuView;

        // Inflated without a parent, so the size comes from the width and height set on the window
        // below rather than from the layout root.
        mMenuView = inflater.inflate(R.layout.popmenu_news, null);

        // 设置弹出窗体的View
        this.setContentView(mMenuView);

        // Width is half of ToolHelper.getFormWidth plus 50 pixels; for example, a form width of
        // 1080 gives 540 + 50 = 590. Height wraps whatever items stay visible.
        this.setWidth(ToolHelper.getFormWidth(context) / 2 + 50);
        this.setHeight(LayoutParams.WRAP_CONTENT);

        // 设置弹出窗体可点击
        this.setFocusable(true);
        // 设置弹出窗体动画效果
        this.setAnimationStyle(R.style.AnimTopMenu);
        // 实例化一个ColorDrawable颜色为透明
        ColorDrawable dw = new ColorDrawable(0);
        // 设置弹出窗体的背景
        this.setBackgroundDrawable(dw);

        // mMenuView添加OnTouchListener监听判断获取触屏位置如果在选择框外面则销毁弹出框
        mMenuView.setOnTouchListener(new View.OnTouchListener() {

            public boolean onTouch(View v, MotionEvent event) {

                // Both values are in mMenuView's own coordinates: the top of the first menu block,
                // and the touch's y relative to the view the listener is on.
                int top = mMenuView.findViewById(R.id.ll_menu1_popmenu).getTop();
                int y = (int) event.getY();
                // Only the lift of the finger is tested, so the popup closes when a touch ends
                // above the menu block, whatever happened during the press.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (y < top) {
                        dismiss();
                    }
                }
                // Returning true consumes every touch on the root view, including touches inside
                // the menu area that no child took.
                return true;
            }
        });

        // Every item is looked up before branching because each branch must hide the ones it does
        // not use. A kind with no branch here, such as LIST_MANAGE, leaves all items as the layout
        // defines them and gets no listeners except btnVideo.
        LinearLayout btnSendPublicMessage = (LinearLayout) mMenuView.findViewById(R.id.btnSendPublicMessage);
        LinearLayout btnChange = (LinearLayout) mMenuView.findViewById(R.id.btn_change);
        LinearLayout btnMyFavorite = (LinearLayout) mMenuView.findViewById(R.id.btn_myfavorate);
        LinearLayout btnFavorite = (LinearLayout) mMenuView.findViewById(R.id.btn_favorate);
        LinearLayout btnRemoveFromFavorite = (LinearLayout) mMenuView.findViewById(R.id.btn_removeFromFavorate);
        LinearLayout btnAllNews = (LinearLayout) mMenuView.findViewById(R.id.btn_allNews);
        LinearLayout btnAddAnnounce = (LinearLayout) mMenuView.findViewById(R.id.btnAddAnnounce);

        // LIST_HYXW keeps mark-all-read plus one of two view toggles, chosen by the host's
        // showAllArticles flag.
        if (kind == MenuKind.LIST_HYXW) {
            // 设置按钮监听
            btnSendPublicMessage.setOnTouchListener(ToolHelper.TouchDark);
            btnSendPublicMessage.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    ((ArticleMainActivity) context).setAllReaded();
                    dismiss();
                }
            });
            // The flag is read once, when the popup is built. When it is true, the item offered is
            // switching to favorites; otherwise it is switching back to all news. The other toggle
            // is hidden, so the popup must be rebuilt after the flag changes.
            if (((ArticleMainActivity) context).showAllArticles) {
                // 设置按钮监听
                btnMyFavorite.setOnTouchListener(ToolHelper.TouchDark);
                btnMyFavorite.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        ((ArticleMainActivity) context).showMyFavorites();
                        dismiss();
                    }
                });
                btnAllNews.setVisibility(View.GONE);
            } else {
                // 设置按钮监听
                btnAllNews.setOnTouchListener(ToolHelper.TouchDark);
                btnAllNews.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        ((ArticleMainActivity) context).showAllNews();
                        dismiss();
                    }
                });
                btnMyFavorite.setVisibility(View.GONE);
            }
            // Hides the items used only by the detail and announcement screens.
            btnChange.setVisibility(View.GONE);
            btnFavorite.setVisibility(View.GONE);
            btnRemoveFromFavorite.setVisibility(View.GONE);
            btnAddAnnounce.setVisibility(View.GONE);
        } else if (kind == MenuKind.LIST_DWYW) {
            // 设置按钮监听
            btnSendPublicMessage.setOnTouchListener(ToolHelper.TouchDark);
            btnSendPublicMessage.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    ((ArticleMainActivity) context).setAllReaded();
                    dismiss();
                }
            });
            // LIST_DWYW keeps only mark-all-read, on an ArticleMainActivity host.
            btnChange.setVisibility(View.GONE);
            btnMyFavorite.setVisibility(View.GONE);
            btnFavorite.setVisibility(View.GONE);
            btnRemoveFromFavorite.setVisibility(View.GONE);
            btnAllNews.setVisibility(View.GONE);
            btnAddAnnounce.setVisibility(View.GONE);
        } else if (kind == MenuKind.DETAIL) {
            // 设置按钮监听
            btnChange.setOnTouchListener(ToolHelper.TouchDark);
            btnChange.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The popup is dismissed before the dialog is built, so only the confirmation
                    // stays on screen.
                    dismiss();
                    // convertToLearningMaterials runs only after the positive button is pressed;
                    // the negative button just closes the dialog.
                    new AlertDialog.Builder(context, AlertDialog.THEME_DEVICE_DEFAULT_DARK).setTitle("提示")
                            .setMessage("确定将行业新闻转为学习资料？")
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    ((ArticleDetailActivity) context).convertToLearningMaterials();
                                }
                            })
                            .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .show();
                }
            });

            // While article is null, the add-to-favorites item is shown. The favorite state is
            // read only at construction, so the item offered does not change until the popup is
            // rebuilt.
            if (((ArticleDetailActivity) context).article != null
                    && ((ArticleDetailActivity) context).article.isAddToFavorites) {
                btnFavorite.setVisibility(View.GONE);
                // 设置按钮监听
                btnRemoveFromFavorite.setOnTouchListener(ToolHelper.TouchDark);
                btnRemoveFromFavorite.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        ((ArticleDetailActivity) context).removeFromMyFavority();
                        dismiss();
                    }
                });
            } else {
                // 设置按钮监听
                btnFavorite.setOnTouchListener(ToolHelper.TouchDark);
                btnFavorite.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        ((ArticleDetailActivity) context).add2MyFavorite();
                        dismiss();
                    }
                });
                btnRemoveFromFavorite.setVisibility(View.GONE);
            }

            // Hides the items used only by the list screens.
            btnSendPublicMessage.setVisibility(View.GONE);
            btnMyFavorite.setVisibility(View.GONE);
            btnAllNews.setVisibility(View.GONE);
            btnAddAnnounce.setVisibility(View.GONE);
        } else if (kind == MenuKind.LIST_ANNOUNCE) {
            // 设置按钮监听
            btnSendPublicMessage.setOnTouchListener(ToolHelper.TouchDark);
            // LIST_ANNOUNCE expects an AnnounceMainPager host for both mark-all-read and
            // add-announcement.
            btnSendPublicMessage.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    ((AnnounceMainPager) context).setAllReaded();
                    dismiss();
                }
            });

            // 设置按钮监听
            btnAddAnnounce.setOnTouchListener(ToolHelper.TouchDark);
            btnAddAnnounce.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    ((AnnounceMainPager) context).addAnnounce();
                    dismiss();
                }
            });
            // Made visible explicitly here and in the group announcement branch, the only two
            // kinds that offer adding an announcement.
            btnAddAnnounce.setVisibility(View.VISIBLE);

            btnChange.setVisibility(View.GONE);
            btnMyFavorite.setVisibility(View.GONE);
            btnFavorite.setVisibility(View.GONE);
            btnRemoveFromFavorite.setVisibility(View.GONE);
            btnAllNews.setVisibility(View.GONE);
        } else if (kind == MenuKind.LIST_GROUP_ANNOUNCE) {
            // 设置按钮监听
            btnSendPublicMessage.setOnTouchListener(ToolHelper.TouchDark);
            // LIST_GROUP_ANNOUNCE offers the same items as LIST_ANNOUNCE, but casts the host to
            // AnnounceMain.
            btnSendPublicMessage.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    ((AnnounceMain) context).setAllReaded();
                    dismiss();
                }
            });

            // 设置按钮监听
            btnAddAnnounce.setOnTouchListener(ToolHelper.TouchDark);
            btnAddAnnounce.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    ((AnnounceMain) context).addAnnounce();
                    dismiss();
                }
            });
            btnAddAnnounce.setVisibility(View.VISIBLE);
            btnChange.setVisibility(View.GONE);
            btnMyFavorite.setVisibility(View.GONE);
            btnFavorite.setVisibility(View.GONE);
            btnRemoveFromFavorite.setVisibility(View.GONE);
            btnAllNews.setVisibility(View.GONE);
        } else if (kind == MenuKind.DETAIL_ANNOUNCE) {

        }

        // btnVideo is wired after the branches and never hidden here, so every kind gets it. It
        // closes the popup and then finishes the host activity.
        LinearLayout btnVideo = (LinearLayout) mMenuView.findViewById(R.id.btnVideo);
        btnVideo.setOnTouchListener(ToolHelper.TouchDark);
        btnVideo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismiss();
                context.finish();// 结束当前Activity
            }
        });
    }
}
