/*
 * Adapts the framework accessibility node provider to compatibility nodes. The no-argument
 * constructor picks a framework provider by platform level, and that provider forwards each
 * framework call to the owner's overridable methods, unwrapping the nodes they return. The base
 * methods return null or false, so any real nodes, actions or focus must come from an overriding
 * class. Below API 16 no provider is built, while the one-argument constructor simply holds
 * whatever object it is given.
 */
package android.support.v4.view.a;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.accessibility.AccessibilityNodeInfoCompat;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityNodeProvider;

import java.util.ArrayList;
import java.util.List;

public class b {
    /**
     * Framework-facing provider object returned by a(); null on platforms before API 16, where no
     * provider is created.
     */
    private final Object provider;

    // API 19+ provider that also forwards focus lookups
    static class ProviderApi19 extends ProviderApi16 {
        ProviderApi19(b owner) {
            super(owner);
        }

        @Override
        public AccessibilityNodeInfo findFocus(int i) {
            // Focus lookups go to the owner's b(int); a null node becomes a null framework result,
            // meaning no focused node.
            AccessibilityNodeInfoCompat node = this.owner.b(i);
            return node == null ? null : node.unwrap();
        }
    }

    // Framework provider that forwards its calls to the owning instance
    static class ProviderApi16 extends AccessibilityNodeProvider {
        final b owner;

        ProviderApi16(b owner) {
            this.owner = owner;
        }

        @Override
        public AccessibilityNodeInfo createAccessibilityNodeInfo(int i) {
            AccessibilityNodeInfoCompat node = this.owner.a(i);
            return node == null ? null : node.unwrap();
        }

        @Override
        public boolean performAction(int i, int i2, Bundle bundle) {
            return this.owner.a(i, i2, bundle);
        }

        @Override
        public List<AccessibilityNodeInfo> findAccessibilityNodeInfosByText(String str, int i) {
            // Each compatibility node is unwrapped in order; a null list from the owner stays null
            // instead of becoming empty.
            List<AccessibilityNodeInfoCompat> nodes = this.owner.a(str, i);
            if (nodes == null) {
                return null;
            }
            List<AccessibilityNodeInfo> arrayList = new ArrayList<>();
            int size = nodes.size();
            for (int i2 = 0; i2 < size; i2++) {
                arrayList.add(nodes.get(i2).unwrap());
            }
            return arrayList;
        }
    }

    public b() {
        // The newer level is checked first, so API 19+ gets the subclass that also answers
        // findFocus; API 17, for example, falls through to ProviderApi16.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            this.provider = new ProviderApi19(this);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            this.provider = new ProviderApi16(this);
        } else {
            this.provider = null;
        }
    }

    public b(Object obj) {
        this.provider = obj;
    }

    public Object a() {
        return this.provider;
    }

    /**
     * Default yields no node for any id; ProviderApi16.createAccessibilityNodeInfo returns
     * whatever this returns.
     */
    public AccessibilityNodeInfoCompat a(int i) {
        return null;
    }

    public List<AccessibilityNodeInfoCompat> a(String str, int i) {
        return null;
    }

    /**
     * Default reports every action as not performed; performAction passes this result straight to
     * the framework.
     */
    public boolean a(int i, int i2, Bundle bundle) {
        return false;
    }

    public AccessibilityNodeInfoCompat b(int i) {
        return null;
    }
}
