// Stand-in for the unserved material-intro library: a simple slide (title, description, image,
// background colours); see SimpleSlide.
package com.heinrichreimersoftware.materialintro.b;

public class d extends SimpleSlide {
    d(a_2 builder) {
        super(builder);
    }

    public static class a_2 extends SimpleSlide.Builder {
        @Override
        public d a() {
            return new d(this);
        }
    }
}
