package com.lorrefen.chargingpile;

import com.lorrefen.chargingpile.data.UserBean;

import org.junit.Test;

import static org.junit.Assert.assertTrue;

public class SmokeTest extends AppTestBase {
    @Test
    public void signsInAndStarts() {
        signIn();
        assertTrue(UserBean.IsSignedIn());
        startMain();
    }
}
