/*
 * Shows one list of files passed in the arguments under "file_data". Each row shows the name, then
 * the formatted size and modified time. A tap puts the chosen FileInfo in the host activity's
 * result and finishes it. An empty text view stands in when the list is empty.
 */
package com.obtania.maoyt.echat.file;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.obtania.maoyt.R;
import com.brivazo.tt.ui.adapter.album.FileInfo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * One tab of the file picker. Tapping a file ends the picker with RESULT_OK and the file under
 * FILE_INFO.
 */
public class FolderDataFragment extends Fragment {

    /**
     * The result extra key; BaseChatActivity reads the picked file back with this key.
     */
    public static final String FILE_INFO = "file_info";

    /**
     * Stays an empty list when no arguments or no "file_data" list are given, so the adapter never
     * sees null.
     */
    private ArrayList<FileInfo> fileData = new ArrayList<>();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null && args.getParcelableArrayList("file_data") != null) {
            fileData = args.getParcelableArrayList("file_data");
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_folder_data, container, false);
        ListView listView = view.findViewById(R.id.file_list);
        TextView emptyTv = view.findViewById(R.id.file_empty_tv);
        // The list shows the empty text view on its own whenever the adapter has no rows.
        listView.setEmptyView(emptyTv);
        listView.setAdapter(new FileAdapter());
        listView.setOnItemClickListener((parent, v, position, id) -> {
            // Once the fragment is detached, getActivity is null and the tap is ignored.
            Activity activity = getActivity();
            if (activity == null) {
                return;
            }
            Intent intent = new Intent();
            // FileInfo is put as a parcelable, so the caller reads it back with
            // getParcelableExtra.
            intent.putExtra(FILE_INFO, fileData.get(position));
            activity.setResult(Activity.RESULT_OK, intent);
            activity.finish();
        });
        return view;
    }

    private class FileAdapter extends BaseAdapter {
        /**
         * Formats with the device locale; one formatter serves all rows of this adapter.
         */
        private final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());

        @Override
        public int getCount() {
            return fileData.size();
        }

        @Override
        public Object getItem(int position) {
            return fileData.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_folder_file, parent, false);
            }
            FileInfo fileInfo = fileData.get(position);
            ((TextView) convertView.findViewById(R.id.file_name_tv)).setText(fileInfo.getFileName());
            ((TextView) convertView.findViewById(R.id.file_detail_tv)).setText(
                    FileUtil.formatFileSize(fileInfo.getFileSize()) + "  " + format.format(new Date(fileInfo.getTime())));
            return convertView;
        }
    }
}
