package com.galtero.ui.customgallery;

import android.view.View;
import android.widget.Adapter;

/**
 * The adapter-view face of the page {@link Gallery}: what the gallery's item listeners
 * may ask of it. The gallery itself is the framework {@link android.widget.Gallery};
 * the listeners here extend the framework ones, so the framework delivers them and
 * hands them this view.
 *
 * @param <T> the adapter type
 */
public interface AdapterView<T extends Adapter> {

    /** @return the adapter currently associated with this view */
    T getAdapter();

    /** @return the adapter position of the first visible child */
    int getFirstVisiblePosition();

    /** @return the adapter position of the last visible child */
    int getLastVisiblePosition();

    /** @return the adapter position of the selected item */
    int getSelectedItemPosition();

    /** Registers the listener told when an item is selected (null to remove). */
    void setOnItemSelectedListener(OnItemSelectedListener listener);

    /** Registers the listener told when an item is clicked (null to remove). */
    void setOnItemClickListener(OnItemClickListener listener);

    /**
     * Told when an item of the gallery has been selected.
     */
    interface OnItemSelectedListener extends android.widget.AdapterView.OnItemSelectedListener {

        /** Called when an item has been selected. */
        void onItemSelected(AdapterView<?> parent, View view, int position, long id);

        /** Called when the selection disappears from the view. */
        void onNothingSelected(AdapterView<?> parent);

        /**
         * The framework calls this framework-typed method, and it forwards to the gallery-typed
         * one. The cast holds only when the parent implements this interface. Any other framework
         * AdapterView throws ClassCastException here.
         */
        @Override
        default void onItemSelected(android.widget.AdapterView<?> parent, View view, int position, long id) {
            onItemSelected((AdapterView<?>) parent, view, position, id);
        }

        /**
         * Forwards the same way, under the same condition on the parent.
         */
        @Override
        default void onNothingSelected(android.widget.AdapterView<?> parent) {
            onNothingSelected((AdapterView<?>) parent);
        }
    }

    /**
     * Told when an item of the gallery has been clicked.
     */
    interface OnItemClickListener extends android.widget.AdapterView.OnItemClickListener {

        /** Called when an item has been clicked. */
        void onItemClick(AdapterView<?> parent, View view, int position, long id);

        /**
         * Forwards clicks the same way. The parent must implement this interface, or the cast
         * throws.
         */
        @Override
        default void onItemClick(android.widget.AdapterView<?> parent, View view, int position, long id) {
            onItemClick((AdapterView<?>) parent, view, position, id);
        }
    }
}
