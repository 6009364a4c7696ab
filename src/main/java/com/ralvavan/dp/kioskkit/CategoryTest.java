/*
 * Instrumentation test that starts from an empty database, inserts two categories, three issues
 * and four category-issue links through the DAOs, then checks the controller's lookups across the
 * link table. The links are set up so that issue i1 belongs to both categories while category c1
 * holds all three issues, which gives the expected counts in the last two assertions.
 */
package com.ralvavan.dp.kioskkit;

import android.content.Context;
import android.test.InstrumentationTestCase;

import com.ralvavan.dp.kioskkit.model.Category;
import com.ralvavan.dp.kioskkit.model.CategoryIssue;
import com.ralvavan.dp.kioskkit.model.Issue;

import junit.framework.Assert;

public class CategoryTest extends InstrumentationTestCase {

    private Context context;
    private KioskKitDataController _dataController;
    private KioskKitController controller;

    @Override
    protected void setUp() throws Exception {
        super.setUp();
        System.setProperty("com.j256.ormlite.logger.level", "DEBUG");
        context = getInstrumentation().getContext();
        // Deleting the database file in setUp makes every count asserted below start from zero, so
        // rows left by an earlier run cannot inflate them.
        context.deleteDatabase("kioskkit.db");

        _dataController = new KioskKitDataController(context);
        // The controller comes from a shared instance rather than from _dataController, so its
        // lookups only match the asserted counts if it reads the rows written through these DAOs.
        controller = KioskKitController.getInstance(context);
    }

    public void testCategory() {
        SuperDao<Category, String> categoryDao = _dataController.getCategoryDao();
        SuperDao<Issue, String> issueDao = _dataController.getIssueDao();
        SuperDao<CategoryIssue, String> categoryIssueDao = _dataController.getCategoryIssueDao();

        Category category1 = new Category();
        category1.setId("c1");
        category1.setName("category 1");
        categoryDao.create(category1);
        Category category2 = new Category();
        category2.setId("c2");
        category2.setName("category 2");
        categoryDao.create(category2);
        Assert.assertEquals(2, categoryDao.fetchAll().size());


        Issue issue1 = new Issue();
        issue1.setId("i1");
        issue1.setName("issue 1");
        issue1.setPrice("10");
        issueDao.create(issue1);
        Issue issue2 = new Issue();
        issue2.setId("i2");
        issue2.setName("issue 2");
        issue2.setPrice("20");
        issueDao.create(issue2);
        Issue issue3 = new Issue();
        issue3.setId("i3");
        issue3.setName("issue 3");
        issue3.setPrice("30");
        issueDao.create(issue3);
        Assert.assertEquals(3, issueDao.fetchAll().size());


        CategoryIssue categoryIssue1 = new CategoryIssue();
        categoryIssue1.setCategory(category1);
        categoryIssue1.setIssue(issue1);
        categoryIssueDao.create(categoryIssue1);
        CategoryIssue categoryIssue2 = new CategoryIssue();
        categoryIssue2.setCategory(category1);
        categoryIssue2.setIssue(issue2);
        categoryIssueDao.create(categoryIssue2);
        CategoryIssue categoryIssue3 = new CategoryIssue();
        categoryIssue3.setCategory(category1);
        categoryIssue3.setIssue(issue3);
        categoryIssueDao.create(categoryIssue3);
        CategoryIssue categoryIssue4 = new CategoryIssue();
        categoryIssue4.setCategory(category2);
        categoryIssue4.setIssue(issue1);
        categoryIssueDao.create(categoryIssue4);
        Assert.assertEquals(4, categoryIssueDao.fetchAll().size());

        // issue1 is linked by categoryIssue1 to c1 and by categoryIssue4 to c2, giving 2.
        Assert.assertEquals(2, controller.getCategoriesForIssue(issue1).size());

        // Links 1 to 3 tie c1 to i1, i2 and i3, giving 3; both remaining arguments are passed as
        // -1.
        Assert.assertEquals(3, controller.getIssuesForCategoryFromDatabase(category1.getId(), -1, -1).size());
    }
}
