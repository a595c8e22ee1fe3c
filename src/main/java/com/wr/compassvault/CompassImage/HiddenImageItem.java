/*
 * Holds one thumbnail entry: a file path plus a visibility value that the adapters use as the
 * selection flag, with View.VISIBLE meaning selected and View.GONE not selected. Also carries
 * selection and rotation integers, both starting at 0.
 */
package com.wr.compassvault.CompassImage;

public class HiddenImageItem
    {

        int visibility;
        String path;
        int selection = 0;
        int rotation = 0;

        public HiddenImageItem(String path , int visibility)
        {
            this.path = path;
            this.visibility = visibility;
        }

        public String getPath() {
            return path;
        }

        public int getSelection() {
            return selection;
        }

        public int getVisibility() {
            return visibility;
        }

        public int getRotation() {
            return rotation;
        }

        public void setRotation(int rotation) {
            this.rotation = rotation;
        }

        public void setSelection(int selection) {
            this.selection = selection;
        }

        public void setVisibility(int visibility) {
            this.visibility = visibility;
        }

    }
