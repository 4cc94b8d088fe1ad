/*
 * Records a released flag through b and makes c throw IllegalStateException while that flag is
 * set.
 */
package com.bumptech.glide.s.l;

public abstract class c_2 {
    abstract void b(boolean isRecycled);

    public abstract void c();

    private c_2() {
    }

    public static c_2 a() {
        return new b();
    }

    private static class b extends c_2 {
        /**
         * volatile so c() sees a flag written on another thread.
         */
        private volatile boolean a;

        b() {
            super();
        }

        @Override
        public void b(boolean isRecycled) {
            this.a = isRecycled;
        }

        @Override
        public void c() {
            if (this.a) {
                throw new IllegalStateException("Already released");
            }
        }
    }
}
