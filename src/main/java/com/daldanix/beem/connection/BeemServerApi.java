/*
 * Declares the server operations the app calls. login hands its RequestResult straight back, while
 * the address book, mention lookup, comment, network-switch and subscription calls pass their
 * outcome to a ReturnBlock argument and return nothing. fetchImage is redeclared from BaseApi with
 * the same signature.
 */
package com.daldanix.beem.connection;

import android.widget.ImageView;
import android.widget.ProgressBar;

import com.daldanix.base.BaseApi;
import com.daldanix.base.ReturnBlock;
import com.daldanix.beem.model.LoginRequestParam;
import com.daldanix.beem.model.RequestResult;
import com.daldanix.beem.model.darkside.LoginData;
import com.daldanix.beem.utils.ImageFetcher;

public interface BeemServerApi extends BaseApi {

	//login
    public RequestResult<LoginData> login(LoginRequestParam loginRequestParam);
    
    public void getAddressbook(ReturnBlock block);
    
    /**
     * Fetches users for given @mention option.
     * 
     * @param sequence
     * @param block
     */
    public void fetchUsers(CharSequence sequence, ReturnBlock block);

	//commenting
    public void addComment(String text, String articleId, long commentId, long parentId, ReturnBlock rb);

    /**
     * Takes the article, the parent comment whose children are wanted, paging values and a
     * language, and reports back through the ReturnBlock.
     */
    public void getComments(String articleId, long parentId, Integer limit, Integer offset, String language, ReturnBlock rb);

    @Override
    void fetchImage(String avatarUrl, ImageView holderImageView, ImageFetcher imageFetcher, ProgressBar mProgressBar);

    void deleteComment(long commentId, ReturnBlock returnBlock);

    void flagComment(long commentId, String reason, ReturnBlock returnBlock);

	void switchNetwork(Long networkId, ReturnBlock returnBlock);

	void setSubscribed(String articleId, boolean subscribed, ReturnBlock returnBlock);

}
