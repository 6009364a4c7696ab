package com.ralvavan.dp.reader;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClient;
import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.amazonaws.services.dynamodbv2.model.AttributeValueUpdate;
import com.amazonaws.services.dynamodbv2.model.ScanRequest;
import com.amazonaws.services.dynamodbv2.model.ScanResult;
import com.amazonaws.services.dynamodbv2.model.UpdateItemRequest;
import com.amazonaws.services.dynamodbv2.model.UpdateItemResult;
import com.ralvavan.dp.annotations.dynamodb.DynamoAnnotationRepository;
import com.ralvavan.dp.reader.model.annotations.Annotation;
import com.ralvavan.dp.reader.model.annotations.AnnotationTypeEnum;
import com.ralvavan.dp.reader.model.annotations.IApplicationCaches;
import com.ralvavan.dp.reader.model.annotations.data.AnnotationDataBridge;
import com.ralvavan.dp.reader.model.annotations.data.Repository;
import com.ralvavan.dp.reader.model.annotations.data.SqlApplicationCachesMapper;
import com.ralvavan.dp.reader.sdk.AVEReaderContext;
import com.ralvavan.dp.reader.sdk.AnnotationService;
import com.ralvavan.dp.reader.sdk.Location;
import com.ralvavan.dp.reader.sdk.NavigatorService;

import org.robolectric.android.controller.ActivityController;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The rules the reader's jobs rest on: which folders are documents, what a broken document does,
 * and the bounds of page moves.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = android.app.Application.class)
public class ReaderRulesTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void aMissingOrUnknownFolderIsNoDocument() throws Exception {
        try {
            ReaderTestSupport.readerIntent(new File(folder.getRoot(), "absent"));
            fail();
        } catch (IllegalArgumentException expected) {
        }
        try {
            ReaderTestSupport.readerIntent(folder.newFolder());
            fail();
        } catch (FileNotFoundException expected) {
        }
    }

    @Test
    public void aBrokenDocumentClosesTheReader() throws Exception {
        File dir = ReaderTestSupport.issuePackage(folder.newFolder());
        ReaderTestSupport.write(new File(dir, "documentInfo.xml"), "<documentInfo><readers>");

        ReaderActivity reader = ReaderTestSupport.open(ReaderTestSupport.readerIntent(dir)).get();

        assertTrue(reader.isFinishing());
        assertNull(reader.getAveDocument());
    }

    @Test
    public void pageMovesStopAtTheDocumentsEnds() throws Exception {
        ReaderActivity reader = ReaderTestSupport.open(ReaderTestSupport.readerIntent(ReaderTestSupport.issuePackage(folder.newFolder()))).get();
        NavigatorService navigator = (NavigatorService) reader.getReaderService(0);

        navigator.goToPreviousPage();
        ReaderTestSupport.settle(reader);
        assertEquals(0, reader.getReaderView().getCurrentPageIndex());

        reader.getReaderView().goToPageInArticle(0, 2);
        ReaderTestSupport.settle(reader);
        navigator.goToNextPage();
        ReaderTestSupport.settle(reader);
        assertEquals(2, reader.getReaderView().getCurrentPageIndex());
    }

    @Test
    public void aBookmarkOutlivesTheReaderAndIsMadeOncePerPage() throws Exception {
        File dir = ReaderTestSupport.issuePackage(folder.newFolder());
        // the app names the issue the annotations belong to (KioskUtils: putExtraIntegrityInfo)
        android.content.Intent intent = ReaderTestSupport.readerIntent(dir).putExtra("ExtraIssueID", "issue-1");
        ActivityController<ReaderActivity> first = ReaderTestSupport.open(intent);
        Location page = ((NavigatorService) first.get().getReaderService(0)).getCurrentLocation();
        AnnotationService annotations = (AnnotationService) first.get().getReaderService(AVEReaderContext.SERVICE_ANNOTATION);
        assertEquals(1, annotations.bookmark(page).size());
        assertEquals(0, annotations.bookmark(page).size());
        Thread.sleep(300); // the store writes in the background
        first.pause().stop().destroy();

        ReaderActivity second = ReaderTestSupport.open(intent).get();
        AnnotationService reopened = (AnnotationService) second.getReaderService(AVEReaderContext.SERVICE_ANNOTATION);
        for (int i = 0; i < 100 && !reopened.isBookmarked(page); i++) {
            Thread.sleep(20);
            ReaderTestSupport.idle();
        }

        assertTrue(reopened.isBookmarked(page));
    }

    @Test
    public void anAnnotationIsFoundInTheCloudByItsIdAlone() throws Exception {
        AmazonDynamoDBClient cloud = new AmazonDynamoDBClient(new BasicAWSCredentials("key", "secret")) {
            @Override
            public ScanResult scan(ScanRequest request) {
                // the table holds one annotation: a1, of user u1 in issue i1
                Map<String, AttributeValue> item = new HashMap<>();
                item.put("parent", new AttributeValue("u1#i1"));
                item.put("item_id", new AttributeValue("a1"));
                boolean asked = request.getScanFilter().get("item_id").getAttributeValueList().contains(item.get("item_id"));
                return new ScanResult().withItems(asked ? Collections.singletonList(item) : Collections.<Map<String, AttributeValue>>emptyList());
            }
        };
        DynamoAnnotationRepository repository = new DynamoAnnotationRepository(cloud);
        assertEquals("u1", repository.findOneById("a1").getUserId());
        assertNull(repository.findOneById("a2"));
    }

    @Test
    public void aSynchronizationDateReadAndSavedAgainStaysWithItsAppAndUser() throws Exception {
        Repository.ApplicationCachesRepository caches = new Repository.ApplicationCachesRepository(
                new AnnotationDataBridge(RuntimeEnvironment.getApplication()), new SqlApplicationCachesMapper());
        IApplicationCaches saved = caches.create();
        saved.setAppId("app");
        saved.setUserId("u1");
        saved.setSynchronizationDate(5L);
        caches.save(saved);

        IApplicationCaches read = caches.findOneById("app#u1");
        read.setSynchronizationDate(9L);
        caches.save(read);
        assertEquals(Long.valueOf(9L), caches.findOneById("app#u1").getSynchronizationDate());
    }

    @Test
    public void anAnnotationSentToTheCloudKeepsItsTextAndItsDeletion() throws Exception {
        final List<UpdateItemRequest> sent = new ArrayList<>();
        AmazonDynamoDBClient cloud = new AmazonDynamoDBClient(new BasicAWSCredentials("key", "secret")) {
            @Override
            public UpdateItemResult updateItem(UpdateItemRequest request) {
                sent.add(request);
                return new UpdateItemResult().withAttributes(request.getKey());
            }
        };
        // a highlight deleted on the device, as the synchronization sends it
        Annotation highlight = new Annotation(AnnotationTypeEnum.HIGHLIGHT);
        highlight.setId("a1");
        highlight.setUserId("u1");
        highlight.setIssueId("i1");
        highlight.setText("steel girders");
        highlight.setModificationDate(5L);
        highlight.isDeleted(true);
        new DynamoAnnotationRepository(cloud).save(highlight);

        Map<String, AttributeValueUpdate> stored = sent.get(0).getAttributeUpdates();
        assertEquals(new AttributeValue("steel girders"), stored.get("selected_text").getValue());
        assertEquals(new AttributeValue().withN("5"), stored.get("delete_date").getValue());
    }
}
