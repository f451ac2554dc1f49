/*
 * Callback interface through which generation reports success, table results or errors.
 */
package com.brirelio.view;

import java.util.List;

public interface GenerationView  {

    void showSuccessMessage(String message, String filePath);
    void showTableResult(List<String> message);
    void showErrorMessage(String errorMessage);
}
