/*
 * Shows the images returned by ImageUtil.doImageSqlite("Maoyt", ...) in a grid. The user can
 * filter them by whether they were uploaded, delete selected images through the content resolver,
 * or upload exactly one image as a multipart request. Upload status lives in SharedPreferences,
 * keyed by the image URI string. The adapter always reads the field list, which points at one of
 * three partitions: totallist, updatelist or noupdatelist. These partitions are rebuilt after a
 * deletion, after a successful upload and on return from the preview. Selections live in map, and
 * checkboxOnOff switches between browsing and selecting.
 */
package com.obtania.maoyt.pictruecenter;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.drawable.ProgressBarDrawable;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.obtania.maoyt.ParentActivity;
import com.obtania.maoyt.R;
import com.obtania.maoyt.util.HelperVolley;
import com.obtania.maoyt.util.ImageUtil;
import com.obtania.maoyt.util.MultipartEntity;
import com.obtania.maoyt.util.MultipartRequest;
import com.obtania.maoyt.util.SimpleDialog;
import com.obtania.maoyt.util.StringUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ApplicationPictrueActivity extends ParentActivity {
	/**
	 * Name of the preferences file; each key is an image URI string whose value becomes true once
	 * the server reports result 0 for that image.
	 */
	private static final String SHAREDPREFERENCES_NAME = "pictrue";
	private LinearLayout originalbar;
	private LinearLayout deletelayout;
	private LinearLayout uploadlayout;
	private PullToRefreshGridView mGridView;
	/**
	 * All images from the last load; the first load and every reload assign the same object to
	 * list as well.
	 */
	private ArrayList<Uri> totallist;
	/**
	 * Images whose preference flag is true.
	 */
	private ArrayList<Uri> updatelist;
	/**
	 * Images whose flag is false or absent.
	 */
	private ArrayList<Uri> noupdatelist;
	/**
	 * Selected images, keyed by grid position with the URI string as value; the positions refer to
	 * list as it was when each box was checked.
	 */
	private ConcurrentHashMap<Integer, String> map = new ConcurrentHashMap<Integer, String>();
	private GridViewAdapter gridViewAdapter;
	private CheckBox checkboxquoteyes;
	private CheckBox checkboxquote;
	private SharedPreferences preferences;
	private Button upload;
	private Button delete;
	/**
	 * Holds a View visibility constant: 8 is View.GONE (browsing, no checkboxes) and 0 is
	 * View.VISIBLE (selection mode); it is passed to every new GridViewAdapter and tested against
	 * 0 by the back handler.
	 */
	private int checkboxOnOff = 8;
	/**
	 * The list the adapter displays; reassigned to switch filters, followed by
	 * notifyDataSetChanged.
	 */
	private ArrayList<Uri> list;
	private Button cancel;
	private Button uploadcancel;
	/**
	 * Built fresh in each getView call and never stored on the view, so it only groups the two
	 * widgets of one cell.
	 */
	private class ViewHolder {
		CheckBox checkBox;
		TextView uploaded;
	}
	private RequestQueue queue;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		layoutid = R.layout.activity_local_pictrue;
		super.onCreate(savedInstanceState);
		totallist = new ArrayList<Uri>();
		updatelist = new ArrayList<Uri>();
		noupdatelist = new ArrayList<Uri>();
		
		preferences = getSharedPreferences(SHAREDPREFERENCES_NAME, Context.MODE_PRIVATE);
		//获取Volley的请求队列
		queue = HelperVolley.getInstance().getRequestQueue();
		///////布局/////////////////////////////////////////
		originalbar = (LinearLayout) findViewById(R.id.originalbar);
		deletelayout = (LinearLayout) findViewById(R.id.deletelayout);
		uploadlayout = (LinearLayout) findViewById(R.id.uploadlayout);
		/** 照片 */
		Button photo = (Button) findViewById(R.id.photo);
		// Opens LocalPictrueCenterActivity on top of this screen.
		photo.setOnClickListener(view -> {
			startActivity(new Intent(this, LocalPictrueCenterActivity.class));
		});
		TextView title_center_tv = (TextView) findViewById(R.id.title_center_tv);
		title_center_tv.setText(getResources().getString(R.string.local_pic));

		LinearLayout title_left_layout = (LinearLayout) findViewById(R.id.title_left_layout);
		// In selection mode, back leaves that mode instead of closing. checkboxOnOff is reset to 8
		// first, so the adapters rebuilt by the cancel and uploadcancel clicks hide the checkboxes
		// and drop the selection; both bars are then hidden again.
		title_left_layout.setOnClickListener(view -> {
			if (checkboxOnOff == 0) {
				checkboxOnOff = 8;
				cancel.performClick();
				uploadcancel.performClick();
				originalbar.setVisibility(View.VISIBLE);
				deletelayout.setVisibility(View.GONE);
				uploadlayout.setVisibility(View.GONE);
			} else {
				finish();
			}
		});
		////////获取本地图片//////////////////////////////////////
		list = ImageUtil.doImageSqlite("Maoyt", this);
		totallist = list;
		for (int i = 0; i < list.size(); i++) {
			if (preferences.getBoolean(list.get(i).toString(), false) == true) {
				updatelist.add(list.get(i));
			} else {
				noupdatelist.add(list.get(i));
			}
		}
		list = totallist;
		mGridView = (PullToRefreshGridView) findViewById(R.id.gridview);
		checkboxOnOff = 8;
		gridViewAdapter = new GridViewAdapter(checkboxOnOff);
		mGridView.setAdapter(gridViewAdapter);
		// Pull-to-refresh is turned off, so the widget acts as a plain grid.
		mGridView.setMode(PullToRefreshBase.Mode.DISABLED);

		LinearLayout quote = (LinearLayout) findViewById(R.id.quote);
		// Tapping the row toggles the checkbox, which triggers the listener registered just below.
		quote.setOnClickListener(view -> {
			if (checkboxquote.isChecked()) {
				checkboxquote.setChecked(false);
			} else {
				checkboxquote.setChecked(true);
			}
		});
		checkboxquote = (CheckBox) findViewById(R.id.checkboxquote);
		// Not-uploaded filter. The other box is unchecked first, because its own listener sets
		// list to totallist; assigning noupdatelist afterwards keeps it from being overwritten.
		// The two listeners together leave at most one filter active.
		checkboxquote.setOnCheckedChangeListener((buttonView, isChecked) -> {
			if (isChecked) {
				checkboxquoteyes.setChecked(false);
				list = noupdatelist;
				gridViewAdapter.notifyDataSetChanged();
			} else {
				list = totallist;
				gridViewAdapter.notifyDataSetChanged();
			}
		});

		LinearLayout quoteyes = (LinearLayout) findViewById(R.id.quoteyes);
		quoteyes.setOnClickListener(view -> {
			if (checkboxquoteyes.isChecked()) {
				checkboxquoteyes.setChecked(false);
			} else {
				checkboxquoteyes.setChecked(true);
			}
		});
		checkboxquoteyes = (CheckBox) findViewById(R.id.checkboxquoteyes);
		// Uploaded filter, the mirror of the one above: unchecking the other box runs first, then
		// list is pointed at updatelist.
		checkboxquoteyes.setOnCheckedChangeListener((buttonView, isChecked) -> {
			if (isChecked) {
				checkboxquote.setChecked(false);
				list = updatelist;
				gridViewAdapter.notifyDataSetChanged();
			} else {
				list = totallist;
				gridViewAdapter.notifyDataSetChanged();
			}
		});

		delete = (Button) findViewById(R.id.delete);
		// A new adapter is needed because GridViewAdapter copies the checkbox visibility when it
		// is constructed.
		delete.setOnClickListener(view -> {
			checkboxOnOff = View.VISIBLE;
			gridViewAdapter = new GridViewAdapter(checkboxOnOff);
			mGridView.setAdapter(gridViewAdapter);
			originalbar.setVisibility(View.GONE);
			deletelayout.setVisibility(View.VISIBLE);
			delete.setTextColor(getResources().getColor(R.color.mainlinecolor));
			upload.setTextColor(getResources().getColor(R.color.textgray));
		});
		upload = (Button) findViewById(R.id.upload);
		// Entering upload mode also checks the not-uploaded filter, so only images not yet marked
		// are offered.
		upload.setOnClickListener(view -> {
			checkboxOnOff = View.VISIBLE;
			gridViewAdapter = new GridViewAdapter(checkboxOnOff);
			mGridView.setAdapter(gridViewAdapter);
			originalbar.setVisibility(View.GONE);
			uploadlayout.setVisibility(View.VISIBLE);
			checkboxquote.setChecked(true);
			upload.setTextColor(getResources().getColor(R.color.mainlinecolor));
			delete.setTextColor(getResources().getColor(R.color.textgray));
		});
		cancel = (Button) findViewById(R.id.cancel);
		// Clears all selections and installs a new adapter with the current visibility, so every
		// cell redraws unchecked.
		cancel.setOnClickListener(view -> {
			map.clear();
			gridViewAdapter = new GridViewAdapter(checkboxOnOff);
			mGridView.setAdapter(gridViewAdapter);
		});

		Button hidedelete = (Button) findViewById(R.id.hidedelete);
		hidedelete.setOnClickListener(view -> {
			// With at least one selection, asks for confirmation and shows the count; with none,
			// shows a notice instead.
			if (map.size() != 0) {
				String str = "您已选择" + map.size() + "张图片，确认删除这些图片吗？";
				SimpleDialog dialog = new SimpleDialog(ApplicationPictrueActivity.this, "删除照片", str, "删除", "取消", View.GONE, View.VISIBLE, View.VISIBLE, true) {

					@Override
					public void dialogsubmitclick() {
						int deletedCount = 0;
						// Each selected URI is taken from map, so it does not depend on which list
						// is shown. ContentResolver.delete returns the number of rows removed, so 1
						// means this image went.
						for (Integer key : map.keySet()) {
							Uri uri = Uri.parse(map.get(key));
							if (getContentResolver().delete(uri, null, null) == 1) {
								deletedCount++;
							}
						}
						// The grid is refreshed only if the content resolver reported at least one
						// removed row.
						if (deletedCount > 0) {

							// Reloads the images so deleted entries disappear before the adapter
							// is recreated in selection mode.
							list = ImageUtil.doImageSqlite("Maoyt", ApplicationPictrueActivity.this);
							checkboxOnOff = View.VISIBLE;
							gridViewAdapter = new GridViewAdapter(checkboxOnOff);
							mGridView.setAdapter(gridViewAdapter);
							// deletedCount counts only the images actually removed, so the message
							// shows how many were deleted.
							String str2 = "您已成功删除" + deletedCount + "张图片！";
							// Each button of the success dialog unchecks both filters; through
							// their listeners this resets list to totallist.
							SimpleDialog dialog2 = new SimpleDialog(ApplicationPictrueActivity.this, "删除成功", str2, "", "关闭", View.GONE, View.GONE, View.VISIBLE, true) {

								@Override
								public void dialogcancelclick() {
									checkboxquoteyes.setChecked(false);
									checkboxquote.setChecked(false);
								}

								@Override
								public void dialogsubmitclick() {
									checkboxquoteyes.setChecked(false);
									checkboxquote.setChecked(false);
								}

								@Override
								public void dialogignoreclick() {
									checkboxquoteyes.setChecked(false);
									checkboxquote.setChecked(false);
								}

								@Override
								public void dialogcloseimageclick() {
									checkboxquoteyes.setChecked(false);
									checkboxquote.setChecked(false);
								}

							};

							// Reloads again and repartitions, so the filter lists no longer hold
							// deleted URIs.
							list = ImageUtil.doImageSqlite("Maoyt", ApplicationPictrueActivity.this);
							totallist = list;
							updatelist = new ArrayList<Uri>();
							noupdatelist = new ArrayList<Uri>();
							for (int i = 0; i < list.size(); i++) {
								if (preferences.getBoolean(list.get(i).toString(), false) == true) {
									updatelist.add(list.get(i));
								} else {
									noupdatelist.add(list.get(i));
								}
							}

							// The selected positions are stale after deletion; cancel also
							// rebuilds the adapter over the new list.
							map.clear();
							cancel.performClick();

						}
					}

					@Override
					public void dialogignoreclick() {

					}

					@Override
					public void dialogcloseimageclick() {

					}

					@Override
					public void dialogcancelclick() {

					}

				};
			} else {
				String str = "请选择图片后再删除图片";
				SimpleDialog dialog = new SimpleDialog(ApplicationPictrueActivity.this, "提示", str, "", "关闭", View.GONE, View.GONE, View.VISIBLE, true) {

					@Override
					public void dialogsubmitclick() {
					}

					@Override
					public void dialogignoreclick() {

					}

					@Override
					public void dialogcloseimageclick() {

					}

					@Override
					public void dialogcancelclick() {

					}

				};
			}
		});

		uploadcancel = (Button) findViewById(R.id.uploadcancel);
		uploadcancel.setOnClickListener(view -> {
			map.clear();
			gridViewAdapter = new GridViewAdapter(checkboxOnOff);
			mGridView.setAdapter(gridViewAdapter);
		});

		Button uploadconfirm = (Button) findViewById(R.id.uploadconfirm);
		uploadconfirm.setOnClickListener(view -> {
			// With no selection, a notice is shown and nothing is sent.
			if (map.size() != 0) {
				String str = "您已选择" + map.size() + "图片，确认上传这些图片吗？";
				SimpleDialog dialog = new SimpleDialog(ApplicationPictrueActivity.this, "上传照片", str, "上传", "", View.GONE, View.VISIBLE, View.GONE, true) {

					@Override
					public void dialogsubmitclick() {

						// Only a single selection is uploaded; two or more selections show a
						// notice asking for one image.
						if (map.size() == 1) {
							String newURI = "";
							// The map holds exactly one entry here, so the loop just reads that
							// value.
							for (Integer key : map.keySet()) {
								newURI = map.get(key);
							}
							final String uploadPictrueURI = newURI;
							// The response handler reads the captured uploadPictrueURI rather than
							// map, because map is cleared right after the request is queued.
							final MultipartRequest multipartRequest = new MultipartRequest(StringUtil.PICTURE_UPLOAD_URL, response -> {
                                try {
                                    JSONObject jsonObject = new JSONObject(response);
                                    if (jsonObject.has("result")) {
                                        // A result of 0 counts as success. Any other value leaves
                                        // the image unmarked and says the upload failed; a missing
                                        // "result" shows nothing.
                                        if (jsonObject.getInt("result") == 0) {
                                            // apply() updates the in-memory preferences at once,
                                            // so the repartition below already sees the new flag.
                                            SharedPreferences.Editor editor = preferences.edit();
                                            if (uploadPictrueURI != null) {
                                                editor.putBoolean(Uri.parse(uploadPictrueURI).toString(), true);
                                                editor.apply();
                                            }
                                            // Repartitions so the uploaded image moves from
                                            // noupdatelist to updatelist, and its cell can show
                                            // the uploaded marker.
                                            list = ImageUtil.doImageSqlite("Maoyt", ApplicationPictrueActivity.this);
                                            totallist = list;
                                            updatelist = new ArrayList<>();
                                            noupdatelist = new ArrayList<>();
                                            for (int i = 0; i < list.size(); i++) {
                                                if (preferences.getBoolean(list.get(i).toString(), false) == true) {
                                                    updatelist.add(list.get(i));
                                                } else {
                                                    noupdatelist.add(list.get(i));
                                                }
                                            }
                                            gridViewAdapter.notifyDataSetChanged();
                                            String str = "上传图片成功！";
                                            SimpleDialog dialog = new SimpleDialog(ApplicationPictrueActivity.this, "上传成功", str, "", "关闭", View.GONE, View.GONE, View.VISIBLE, true) {

                                                @Override
                                                public void dialogignoreclick() {
                                                    checkboxquoteyes.setChecked(false);
                                                    checkboxquote.setChecked(false);
                                                }

                                                @Override
                                                public void dialogsubmitclick() {
                                                    checkboxquoteyes.setChecked(false);
                                                    checkboxquote.setChecked(false);
                                                }

                                                @Override
                                                public void dialogcancelclick() {
                                                    checkboxquoteyes.setChecked(false);
                                                    checkboxquote.setChecked(false);
                                                }

                                                @Override
                                                public void dialogcloseimageclick() {
                                                    checkboxquoteyes.setChecked(false);
                                                    checkboxquote.setChecked(false);
                                                }

                                            };
                                        } else {
                                            Toast.makeText(ApplicationPictrueActivity.this, "上传图片失败，请重新上传！", Toast.LENGTH_SHORT).show();
                                        }
                                    }

                                } catch (JSONException e1) {
                                    e1.printStackTrace();
                                }

                            }, error -> {
                                // Network or server errors reported by Volley show the same
                                // failure dialog.
                                uploadFailed();
                            });

							MultipartEntity multiPartEntity = multipartRequest.getMultiPartEntity();
							// The token part comes from the inherited cache under USERTOKEN.
							multiPartEntity.addStringPart("token", cache.getAsString(USERTOKEN));
							Uri uri = null;
							// Same single-entry rule: takes the URI stored for the selected image.
							for (Integer key : map.keySet()) {
								uri = Uri.parse(map.get(key));
							}

							try {
								// Decodes the full image into a Bitmap and re-encodes it as PNG.
								// The file name gets a random UUID suffix, so no two uploads share
								// a name.
								Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);
								multiPartEntity.addBinaryPart("Filedata", "image/png", Bitmap2Bytes(bitmap), "MaoytPhonePictrue" + UUID.randomUUID());
								// Queued only after all parts are added; the response arrives
								// later through the lambdas above.
								queue.add(multipartRequest);
								// Clears the selection right away, before the server answers.
								uploadcancel.performClick();
							} catch (IOException e) {
								e.printStackTrace();
								uploadFailed();
							}
						} else {
							String str = "只能选择1张图片";
							SimpleDialog dialog = new SimpleDialog(ApplicationPictrueActivity.this, "提示", str, "", "关闭", View.GONE, View.GONE, View.VISIBLE, true) {

								@Override
								public void dialogignoreclick() {

								}

								@Override
								public void dialogsubmitclick() {

								}

								@Override
								public void dialogcancelclick() {

								}

								@Override
								public void dialogcloseimageclick() {

								}

							};
						}

					}

					@Override
					public void dialogignoreclick() {

					}

					@Override
					public void dialogcloseimageclick() {

					}

					@Override
					public void dialogcancelclick() {

					}

				};

			} else {

				String str = "请选择图片后再上传图片";
				SimpleDialog dialog = new SimpleDialog(ApplicationPictrueActivity.this, "提示", str, "", "关闭", View.GONE, View.GONE, View.VISIBLE, true) {

					@Override
					public void dialogignoreclick() {

					}

					@Override
					public void dialogsubmitclick() {

					}

					@Override
					public void dialogcancelclick() {

					}

					@Override
					public void dialogcloseimageclick() {

					}

				};

			}
		});

	}

	/**
	 * Says that the upload failed.
	 */
	private void uploadFailed() {
		// Failure notice with only a close button; every callback does nothing.
		new SimpleDialog(ApplicationPictrueActivity.this, "提示", "上传图片失败，请重新上传！", "", "关闭", View.GONE, View.GONE, View.VISIBLE, true) {

			@Override
			public void dialogignoreclick() {

			}

			@Override
			public void dialogsubmitclick() {

			}

			@Override
			public void dialogcancelclick() {

			}

			@Override
			public void dialogcloseimageclick() {

			}

		};
	}

	/**
	 * Returns the bitmap encoded as PNG; PNG is lossless, so the quality argument 50 has no effect
	 * on the output.
	 */
	public byte[] Bitmap2Bytes(Bitmap bm) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bm.compress(Bitmap.CompressFormat.PNG, 50, baos);
		return baos.toByteArray();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Runs when the preview started from getView with request code 1 returns RESULT_CANCELED
		// (0), which a plain back press also produces. It reloads and repartitions, then notifies
		// the adapter.
		if (requestCode == 1 && resultCode == 0) {
			list = ImageUtil.doImageSqlite("Maoyt", ApplicationPictrueActivity.this);
			totallist = list;
			updatelist = new ArrayList<Uri>();
			noupdatelist = new ArrayList<Uri>();
			for (int i = 0; i < list.size(); i++) {
				if (preferences.getBoolean(list.get(i).toString(), false) == true) {
					updatelist.add(list.get(i));
				} else {
					noupdatelist.add(list.get(i));
				}
			}
			gridViewAdapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	/**
	 * super is not called here, so the base class does not reapply the saved view state.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
	}

	/**
	 * Reads the outer list field on every call, so filters switch with notifyDataSetChanged alone;
	 * only the checkbox visibility is fixed per instance.
	 */
	private class GridViewAdapter extends BaseAdapter {
		private int checkboxOnOff;

		public GridViewAdapter(int checkboxOnOff) {
			this.checkboxOnOff = checkboxOnOff;
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// A new cell is inflated on every call and convertView is ignored, so the check state
			// must be restored from map each time.
			final ViewHolder holder = new ViewHolder();
			LayoutInflater layoutInflater = LayoutInflater.from(ApplicationPictrueActivity.this);
			View view = layoutInflater.inflate(R.layout.item_gridview, null);

			holder.checkBox = (CheckBox) view.findViewById(R.id.checkbox);
			holder.checkBox.setVisibility(checkboxOnOff);
			// The listener is removed before the check state is restored, so restoring does not
			// write back into map.
			holder.checkBox.setOnCheckedChangeListener(null);
			if (map.get(position) != null) {
				holder.checkBox.setChecked(true);
			} else {
				holder.checkBox.setChecked(false);
			}
			// Checking stores this position's URI string and unchecking removes it; these entries
			// are what the delete and upload actions read.
			holder.checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (isChecked) {
                    map.put(position, list.get(position).toString());
                } else {
                    map.remove(position);
                }
            });
			Uri uri = Uri.parse(getItem(position).toString());
			// 是否上传过
			holder.uploaded = (TextView) view.findViewById(R.id.uploaded);
			// The uploaded marker is made visible only when the preference flag for this URI is
			// true.
			Boolean boo = Boolean.valueOf(preferences.getBoolean(uri.toString(), false));
			if (boo) {
				holder.uploaded.setVisibility(View.VISIBLE);
			}
			SimpleDraweeView imageAvator = (SimpleDraweeView) view.findViewById(R.id.user_avator);

			// In selection mode (0), tapping the image toggles the checkbox. Otherwise it opens
			// PhotoAndPictureActivity with request code 1, whose return is handled in
			// onActivityResult.
			if (checkboxOnOff == 0) {
				imageAvator.setOnClickListener(view1 -> {
                    if (holder.checkBox.isChecked()) {
                        holder.checkBox.setChecked(false);
                    } else {
                        holder.checkBox.setChecked(true);
                    }
                });
			} else {
				imageAvator.setOnClickListener(view1 -> {
                    Intent intent = new Intent(ApplicationPictrueActivity.this, PhotoAndPictureActivity.class);
                    intent.putExtra("url", list.get(position).toString());
                    intent.putExtra("MAOYTFLAG", "MAOYTFLAG");
                    startActivityForResult(intent, 1);
                });
			}

			/** 设置显示图片的大小 */
			ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource(uri).setResizeOptions(new ResizeOptions(200, 200))
					.setProgressiveRenderingEnabled(false).build();

			// Passing the view's previous controller lets Fresco reuse it rather than build a new
			// one.
			DraweeController controller = Fresco.newDraweeControllerBuilder().setOldController(imageAvator.getController()).setImageRequest(imageRequest)
					.build();
			// Fades images in over 350 ms, crops them with FOCUS_CROP and shows a progress bar
			// while they load.
			GenericDraweeHierarchy hierarchy = new GenericDraweeHierarchyBuilder(getResources()).setFadeDuration(350)
					.setActualImageScaleType(ScalingUtils.ScaleType.FOCUS_CROP).setProgressBarImage(new ProgressBarDrawable()).build();
			imageAvator.setController(controller);
			imageAvator.setHierarchy(hierarchy);
			
			return view;
		}
	}
}
