/*
 * Wraps a pool so that acquiring falls back to a factory when the pool has nothing, and releasing
 * resets the object before handing it back. The public methods d, e and f each build an e_ through
 * b. Each pairs an f_2 of the requested size with a factory and a resetter: d takes the no-op
 * resetter from c, while f creates ArrayLists and clears them on release.
 */
package com.bumptech.glide.s.l;

import android.util.Log;

import c.h.j.d_2;
import c.h.j.f_2;

import java.util.ArrayList;
import java.util.List;

public final class a {

    // Resetter that leaves released instances untouched.
    private static final g_<Object> a = new g_<Object>() {
        @Override
        public void a(Object instance) {
        }
    };

    private static <T extends f_> d_2<T> a(d_2<T> pool, d_<T> factory) {
        return b(pool, factory, c());
    }

    private static <T> d_2<T> b(d_2<T> pool, d_<T> factory, g_<T> resetter) {
        return new e_(pool, factory, resetter);
    }

    private static <T> g_<T> c() {
        // The unchecked cast holds for any T because the shared resetter never touches its
        // argument.
        return (g_<T>) a;
    }

    public static <T extends f_> d_2<T> d(int size, d_<T> factory) {
        return a(new f_2(size), factory);
    }

    public static <T> d_2<List<T>> e() {
        // Default capacity of 20 lists.
        return f(20);
    }

    public static <T> d_2<List<T>> f(int maxPoolSize) {
        return b(new f_2(maxPoolSize), new d_<List<T>>() {
            @Override
            public List<T> a() {
                return new ArrayList();
            }
        }, new g_<List<T>>() {
            @Override
            public void a(List<T> list) {
                // Cleared on release so the next caller of b() receives an empty list.
                list.clear();
            }
        });
    }

    // Pool wrapper that creates missing instances and tracks their recycled state.
    private static final class e_<T> implements d_2<T> {
        private final d_<T> a;

        private final g_<T> b;

        private final d_2<T> c;

        e_(d_2<T> pool, d_<T> factory, g_<T> resetter) {
            this.c = pool;
            this.a = factory;
            this.b = resetter;
        }

        @Override
        public T b() {
            T t = (T) this.c.b();
            if (t == null) {
                t = (T) this.a.a();
                if (Log.isLoggable("FactoryPools", 2)) {
                    Log.v("FactoryPools", "Created new " + t.getClass());
                }
            }
            // Marks the instance as live by calling b(false) on the object its d() returns; a()
            // flips the same flag with b(true) before the instance goes back.
            if (t instanceof f_) {
                ((f_) t).d().b(false);
            }
            return t;
        }

        @Override
        public boolean a(T t) {
            if (t instanceof f_) {
                ((f_) t).d().b(true);
            }
            this.b.a(t);
            return this.c.a(t);
        }
    }
}
