/*
 * Gives the customisation UI access to stored PDF text annotations. It takes its annotation,
 * reference-cache and application-cache repositories from the shared DatabaseManager. find runs
 * queries in the background on one worker thread and returns results through a callback, while
 * getAnnotationForPDF queries on the caller's thread. Saves write a reference-cache record and the
 * annotation, and report both saves to the annotations manager; deletes go only to the manager.
 */
package com.ralvavan.dp.reader.layoutelements.pdf.data;

import android.content.Context;
import android.database.DatabaseUtils;
import android.os.AsyncTask;

import com.ralvavan.dp.reader.layoutelements.pdf.annotation.Annotation;
import com.ralvavan.dp.reader.layoutelements.pdf.annotation.AnnotationDecorator;
import com.ralvavan.dp.reader.layoutelements.pdf.annotation.PDFTextAnnotation;
import com.ralvavan.dp.reader.model.annotations.AnnotationsManager;
import com.ralvavan.dp.reader.model.annotations.ReferenceCaches;
import com.ralvavan.dp.reader.model.annotations.data.AnnotationDataBridge;
import com.ralvavan.dp.reader.model.annotations.data.Repository;
import com.ralvavan.utils.dao.ObjectCriteria;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ZalteroAnnotationProvider {

    AnnotationsManager _annotationsManager;
    Repository repository;
    Repository.ReferenceCachesRepository _referenceCachesRepository;
    Repository.ApplicationCachesRepository _applicationCachesRepository;

    ExecutorService executor;
    private String _appId;

    public ZalteroAnnotationProvider(Context context, AnnotationsManager annotationsManager) {
        _annotationsManager = annotationsManager;

        // All three repositories come from the same singleton, which is built with the application
        // context so no activity is held.
        repository = DatabaseManager.getInstance(context.getApplicationContext()).getAnnotationRepository();
        _referenceCachesRepository = DatabaseManager.getInstance(context.getApplicationContext()).getReferenceCachesRepository();
        _applicationCachesRepository = DatabaseManager.getInstance(context.getApplicationContext()).getApplicationCachesRepository();
        // A single worker thread makes find queries run one at a time, in the order they were
        // submitted.
        executor = Executors.newSingleThreadExecutor();

        // The package name is used as the app id on each reference-cache record that save writes.
        _appId = context.getApplicationContext().getPackageName();
    }

    /**
     * Stacks, in list order, every decorator whose annotation id matches; others are skipped. For
     * annotation "a" and decorators [underline for "a", highlight for "b", cross-out for "a"], the
     * result is cross-out over underline over "a".
     */
    private < A extends Annotation, D extends AnnotationDecorator< A >> A decorateAnnotation(A annotation, List< D > toMatch) {
        Annotation returnedAnnotation = annotation;
        for (D decorator : toMatch) {
            if (!android.text.TextUtils.equals(decorator.getAnnotationId(), annotation.getId())) {
                continue;
            }
            //we apply the decorator here
            decorator.setAnnotation((A) returnedAnnotation);
            returnedAnnotation = decorator;
        }
        return (A) returnedAnnotation;
    }

    /**
     * This returns true whenever the manager call returns normally, so SelectionCustomiser.delete
     * then clears its annotation.
     */
    public boolean delete(final PDFTextAnnotation annotation) {
        _annotationsManager.delete(annotation);
        return true;
    }

    /**
     * The query runs on the executor thread, and onPostExecute passes the result to the callback
     * on the main thread. The result is null unless exactly one criteria object arrives.
     */
    public void find(final ObjectCriteria objectCriteria, final AnnotationDataBridge.QueryCallback< List< PDFTextAnnotation >> queryCallback) {
        new AsyncTask< ObjectCriteria, Void, List< PDFTextAnnotation >>() {

            @Override
            protected List< PDFTextAnnotation > doInBackground(ObjectCriteria... params) {
                if (params != null && params.length == 1) {
                    return repository.find(params[0]);
                }
                else {
                    return null;
                }
            }

            @Override
            protected void onPostExecute(List< PDFTextAnnotation > result) {
                queryCallback.onResult(result);
            }
        }.executeOnExecutor(executor, objectCriteria);
    }

    /**
     * Runs on the calling thread and matches rows by their stored pdf_path column.
     */
    public List< PDFTextAnnotation > getAnnotationForPDF(final String pdfName) {
        return repository.find(new ObjectCriteria() {

            @Override
            public String[] getParams() {
                return null;
            }

            @Override
            public String getStringConditions() {
                // the name is quoted and escaped as an SQL literal
                return "pdf_path = " + DatabaseUtils.sqlEscapeString(String.valueOf(pdfName));
            }
        });
    }

    public AnnotationsManager getAnnotationsManager() {
        return _annotationsManager;
    }

    public Repository getRepository() {
        return repository;
    }

    public boolean save(PDFTextAnnotation annotation) {
        ReferenceCaches referenceCaches = new ReferenceCaches();
        referenceCaches.setAppId(_appId);
        referenceCaches.setUserId(annotation.getUserId());
        referenceCaches.setRefId(annotation.getIssueId());
        referenceCaches.setModificationDate(annotation.getModificationDate());

        // Because of the short-circuit, the annotation is not written if the reference-cache save
        // fails. The manager is told about the save whatever the outcome.
        boolean isSuccess = _referenceCachesRepository.save(referenceCaches) && repository.save(annotation);
        _annotationsManager.save(annotation);
        return isSuccess;
    }
}
