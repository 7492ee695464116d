/*
 * Builds the rows of the file browser for one directory. setRootFile lists the entries the filter
 * accepts, putting files first in the order listFiles gives them, followed by subdirectories
 * sorted by path ignoring case. Each row shows an icon and name plus either a sub-entry count or a
 * size, with a checkbox for files not yet imported or a status label for imported ones. Import
 * state is matched by absolute path against the book list from the activity, and checkbox state
 * comes from the key set passed in through setSelectedData.
 */
package com.zalratec.localreader;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalratec.localreader.modal.DBLocalBook;
import com.shuqi.contq4.R;

import app.common2.AppUtil;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * List of .txt files (and zip/rar archives) followed by subdirectories. It also keeps a count of
 * files that are not yet imported, which drives the select-all logic.
 */
public class LocalBookFileAdapter extends BaseAdapter {
    public ArrayList<File> mFiles;
    public Context mContext;
    public LayoutInflater mInflater;
    public Set<Integer> mSelectedSet;
    public List<DBLocalBook> mLocalBookList;
    /**
     * The File is rebuilt from the directory and name only to test whether the entry is a
     * directory.
     */
    public FilenameFilter mTxtFileFilter = new FilenameFilter() {
        @Override
        public boolean accept(File dir, String filename) {
            File sel = new File(dir.getAbsolutePath() + "/" + filename);
            // Directories are kept whatever their name. The suffix check uses a fixed locale, so
            // case folding does not depend on the device locale. Zip and rar archives are listed
            // too, for the browse screen to import.
            String name = filename.toLowerCase(Locale.CHINA);
            return name.endsWith(".txt") || name.endsWith(".zip") || name.endsWith(".rar") || sel.isDirectory();
        }
    };
    /**
     * Counts files (txt, zip or rar) not found in mLocalBookList; setRootFile, setData and
     * resetDirTextFileNumber each recount it from zero.
     */
    public int mCurrentDirTextFileNumber;        //当前目录TXT文件数目

    /**
     * Starts with an empty list; setData or setRootFile must fill it.
     */
    public LocalBookFileAdapter(Context context, List<DBLocalBook> localBookList) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mLocalBookList = localBookList;
        mFiles = new ArrayList<>();
    }

    /**
     * mFiles is still null here; setRootFile creates it.
     */
    public LocalBookFileAdapter(Context context, File f, List<DBLocalBook> localBookList) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mLocalBookList = localBookList;
        setRootFile(f);
    }

    @Override
    public int getCount() {
        return mFiles.size();
    }

    @Override
    public File getItem(int i) {
        return mFiles.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder h = null;
        // A recycled row reuses its stored holder, so view lookups run only when a row is
        // inflated.
        if (view == null) {
            view = mInflater.inflate(R.layout.localbook_file_item, viewGroup, false);
            h = new ViewHolder(view);
            view.setTag(h);
        } else {
            h = (ViewHolder) view.getTag();
        }

        applyData(h, mFiles.get(i), i);
        return view;
    }

    /**
     * Replaces the list as given, with no filtering or sorting, then counts the unimported files
     * in it.
     */
    public void setData(ArrayList<File> arr) {
        mCurrentDirTextFileNumber = 0;
        mFiles.clear();
        mFiles.addAll(arr);
        for (File sel : mFiles) {
            //如果是文件
            if (sel.isFile()
                    && !isFileImported(sel)) {
                mCurrentDirTextFileNumber++;
            }
        }
    }

    /**
     * 设置当前浏览目录
     */
    public void setRootFile(File rootDir) {
        mCurrentDirTextFileNumber = 0;
        if (mFiles != null) {
            mFiles.clear();
        } else {
            mFiles = new ArrayList<>();
        }

        // listFiles returns null for a non-directory or unreadable path, which leaves an empty
        // list and a count of 0.
        File[] files = rootDir.listFiles(mTxtFileFilter);
        if (files == null)
            return;

        ArrayList<File> dirs = new ArrayList<>();
        for (int i = 0; i < files.length; i++) {
            File f = files[i];
            // Non-files are held back in dirs so they can be sorted and appended after all files.
            if (!f.isFile()) {
                dirs.add(f);
                continue;
            } else {
                mFiles.add(f);
            }
            //如果是文件
            if (!isFileImported(f)) {
                mCurrentDirTextFileNumber++;
            }
        }

        Collections.sort(dirs, new Comparator<File>() {
            @Override
            public int compare(File file, File file1) {
                // All entries share the same parent, so comparing lowercased full paths orders
                // them by name.
                return file.getPath().toLowerCase(Locale.CHINA).compareTo(file1.getPath().toLowerCase(Locale.CHINA));
            }
        });
        mFiles.addAll(dirs);
    }

    /**
     * 应用数据
     */
    private void applyData(ViewHolder holder, File f, int position) {
        boolean isFile = f.isFile();
        holder.fileIcon.setImageResource(isFile ? R.drawable.ic_file_txt : R.drawable.ic_file_folder);
        holder.fileName.setText(isFile ? getFileName(f) : f.getName());

        if (!isFile) {
            // The count covers one level only, including subdirectories and any file the filter
            // accepts.
            holder.infoText.setText(mContext.getString(R.string.file_sub_number, getDirSubFileCount(f)));
            holder.checkBox.setVisibility(View.GONE);
            holder.statusText.setVisibility(View.GONE);
        } else {
            holder.infoText.setText(mContext.getString(R.string.txt_file_label) + " / " + AppUtil.formatFileSizeCompact(f.length()));

            if (isFileImported(f)) {
                holder.checkBox.setVisibility(View.GONE);
                holder.statusText.setVisibility(View.VISIBLE);
            } else {
                holder.checkBox.setVisibility(View.VISIBLE);
                holder.statusText.setVisibility(View.GONE);

                // Until a selection set is given, a recycled checkbox keeps whatever state it last
                // had.
                if (mSelectedSet != null) {
                    holder.checkBox.setChecked(mSelectedSet.contains(position));
                }
            }
        }
    }

    /**
     * 获取目录下的文件夹和txt文件数量
     */
    private int getDirSubFileCount(File dir) {
        File[] files = dir.listFiles(mTxtFileFilter);
        if (files == null)
            return 0;

        return files.length;
    }

    /**
     * 重置数据
     */
    public void resetLocalBookList(List<DBLocalBook> localBookList) {
        mLocalBookList = localBookList;
        // With the browse activity this set is the live key set of its selection map, so clearing
        // it also empties that map.
        mSelectedSet.clear();
        notifyDataSetChanged();
    }

    /**
     * 未导入的书籍数量
     */
    public int getDirTextFileNumber() {
        return mCurrentDirTextFileNumber;
    }

    /**
     * 重新计算当前目录未导入的书籍数量
     */
    public void resetDirTextFileNumber() {
        mCurrentDirTextFileNumber = 0;
        for (File sel : mFiles) {
            //如果是文件
            if (sel.isFile()
                    && !isFileImported(sel)) {
                mCurrentDirTextFileNumber++;
            }
        }
    }

    /**
     * 返回文件名，去掉文件扩展名
     */
    private String getFileName(File f) {
        // Strips only the last extension: "book.v2.txt" becomes "book.v2", and a name whose only
        // dot is at index 0 is kept whole.
        int pos = f.getName().lastIndexOf(".");
        if (pos > 0) {
            return f.getName().substring(0, pos);
        } else {
            return f.getName();
        }
    }

    /**
     * 判断文件是否已经导入
     */
    private boolean isFileImported(File f) {
        // A linear scan, run for each file row drawn and for each count.
        for (DBLocalBook book : mLocalBookList) {
            if (book.getBookPath().equals(f.getAbsolutePath())) {
                return true;
            }
        }
        return false;
    }

    /**
     * 设置选中的数据
     */
    public void setSelectedData(Set<Integer> keySet) {
        // Stores the reference, not a copy, so later changes to the caller's map show on the next
        // redraw.
        mSelectedSet = keySet;
    }

    /**
     * 获取列表数据
     */
    public ArrayList<File> getListData() {
        return mFiles;
    }

    public class ViewHolder {
        public ImageView fileIcon;
        public TextView fileName;
        public TextView infoText;
        public CheckBox checkBox;
        public TextView statusText;

        public ViewHolder(View v) {
            fileIcon = (ImageView) v.findViewById(R.id.file_icon);
            fileName = (TextView) v.findViewById(R.id.file_name);
            infoText = (TextView) v.findViewById(R.id.info_1);
            checkBox = (CheckBox) v.findViewById(R.id.check_box);
            statusText = (TextView) v.findViewById(R.id.text_view_status);
        }

    }
}
