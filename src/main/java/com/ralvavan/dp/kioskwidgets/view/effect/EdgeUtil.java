/*
 * Recolors the overscroll glow of a scrolling view by reaching private fields through reflection.
 * For a RecyclerView it first calls the private methods that build its four glow objects, then
 * sets the color on the EdgeEffect inside each. For a ScrollView or AbsListView it replaces the
 * top and bottom glow fields with new EdgeEffects already set to the color. Other view types are
 * left untouched, and any reflection failure is printed and swallowed.
 */
package com.ralvavan.dp.kioskwidgets.view.effect;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EdgeEffect;
import android.widget.ScrollView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class EdgeUtil
{
    public static void changeEdgeEffect(Context context, View scrollView, int color)
    {
        if (scrollView instanceof RecyclerView)
        {
            try
            {
                // Called first so the glow fields read in the next loop hold objects.
                String[] methodNames = {"ensureTopGlow", "ensureBottomGlow", "ensureLeftGlow", "ensureRightGlow"};

                for (String methodName : methodNames)
                {
                    Method m = RecyclerView.class.getDeclaredMethod(methodName);
                    m.setAccessible(true);
                    m.invoke(scrollView);
                }

                // The order differs from the method list, but all four edges are covered.
                String[] viewFields = {"mTopGlow", "mBottomGlow", "mRightGlow", "mLeftGlow"};

                for (String viewFieldName : viewFields)
                {
                    Field viewField = RecyclerView.class.getDeclaredField(viewFieldName);
                    viewField.setAccessible(true);
                    Object edgeEffect = viewField.get(scrollView);
                    // Each glow field holds a wrapper object whose own mEdgeEffect field is the
                    // EdgeEffect to recolor.
                    Field edgeEffectField = edgeEffect.getClass().getDeclaredField("mEdgeEffect");
                    edgeEffectField.setAccessible(true);

                    setEdgeEffectColor((EdgeEffect) edgeEffectField.get(edgeEffect), color);
                }
            }
            catch (Exception e)
            {
                // One exception ends both loops, so edges not reached yet keep their old color.
                e.printStackTrace();
            }
        }
        else if (scrollView instanceof ScrollView)
        {
            setEdgeEffectColor(context, scrollView, color, ScrollView.class);
        }
        else if (scrollView instanceof AbsListView)
        {
            setEdgeEffectColor(context, scrollView, color, AbsListView.class);
        }
    }

    /**
     * Builds a separate EdgeEffect for each edge because each field receives its own object.
     */
    private static void setEdgeEffectColor(Context context, View scrollView, int color, Class<?> clazz)
    {
        EdgeEffect ee = new EdgeEffect(context);
        ee.setColor(color);

        EdgeEffect ee2 = new EdgeEffect(context);
        ee2.setColor(color);

        try
        {
            Field declaredField = clazz.getDeclaredField("mEdgeGlowTop");
            declaredField.setAccessible(true);
            declaredField.set(scrollView, ee);

            Field declaredField2 = clazz.getDeclaredField("mEdgeGlowBottom");
            declaredField2.setAccessible(true);
            declaredField2.set(scrollView, ee2);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Any exception from setColor is printed rather than passed to the caller.
     */
    private static void setEdgeEffectColor(EdgeEffect edgeEffect, int color)
    {
        try
        {

            edgeEffect.setColor(color);

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
