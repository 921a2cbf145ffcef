/*
 * Shows the favorites book list by giving the BookListFragmentDB base three values through its
 * getters: a localized title, the table name "favorite" and a book list. All three are static, so
 * every instance shares them. onCreateView sets them before calling the superclass, so they are
 * already in place while its view is built.
 */
package com.fenrevel.audiobooks2.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fenrevel.audiobooks2.Book;
import com.fenrevel.audiobooks2.R;

import java.util.ArrayList;

public class FavoriteListFragment extends BookListFragmentDB {

    public static final String TAG = "favorite_list";
    private static String title;
    private static String tableName;
    public static ArrayList<Book> bookArrayList;

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getTableName() {
        return tableName;
    }

    @Override
    public ArrayList<Book> getArrayList() {
        return bookArrayList;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        title = getString(R.string.favorite);
        tableName = "favorite";
        // Each view creation swaps in a new empty list, so books held for the previous view are
        // dropped.
        bookArrayList = new ArrayList<>();
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

}
