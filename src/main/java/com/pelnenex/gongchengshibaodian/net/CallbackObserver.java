/*
 * Reduces RxJava's Observer to a single onResult(T) callback. A delivered response is cast to T,
 * and an error becomes a new T whose errCode is 1 and whose errMsg is the error's message.
 * Subclasses implement only onResult and must give T as a concrete type argument, so that onError
 * can create the response object by reflection.
 */
package com.pelnenex.gongchengshibaodian.net;

import dto.BaseResponse;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * Typed as Observer<BaseResponse> so that it can subscribe to an Observable of any response
 * subclass; onNext casts each value back to T.
 */
public abstract class CallbackObserver<T extends BaseResponse> implements Observer<BaseResponse> {
    private T createResponseInstance() {
        T ret = null;
        try {
            // newInstance needs an accessible no-argument constructor. If it throws, the exception
            // is swallowed and null is returned.
            ret = getResponseClass().newInstance();
        } catch (InstantiationException | IllegalAccessException ignored) {
        }
        return ret;
    }

    // Resolves T from the subclass's generic superclass.
    @SuppressWarnings("unchecked")
    private Class<T> getResponseClass() {
        // Only the direct superclass is checked. For new CallbackObserver<GetIssueInfoResponse>()
        // {...} the first type argument is GetIssueInfoResponse; a raw subclass yields null.
        Type superClass = getClass().getGenericSuperclass();
        if (superClass instanceof ParameterizedType) {
            return (Class<T>) ((ParameterizedType) superClass).getActualTypeArguments()[0];
        }
        return null;
    }

    @Override
    public void onComplete() {

    }

    @Override
    public void onError(Throwable e) {
        T resp = createResponseInstance();
        // 1 equals CCClient.AppErrorInternalServerError, so onResult receives client-side failures
        // under that code.
        resp.errCode = 1;
        resp.errMsg = e.getLocalizedMessage();

        onResult(resp);
    }

    /**
     * The unchecked cast holds as long as the Observable this observer subscribes to emits T.
     */
    @Override
    public void onNext(BaseResponse value) {
        @SuppressWarnings("unchecked")
        T ret = (T) value;

        onResult(ret);
    }

    @Override
    public void onSubscribe(Disposable d) {

    }

    protected abstract void onResult(final T resp);
}
