/*
 * An empty Fragment subclass that adds no behaviour of its own.
 */
package com.lorrefen.chargingpile.fragment;

import androidx.fragment.app.Fragment;

public class BaseFragment extends Fragment {
}
