package ru.ixvivik.sms_terminal;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

////////////////////////////////////////////////////////////////////////////////////
//
//  WebSocketConnection
//
//  Вспомогательный объект для формирования единоразового соединения с сервером,
//  предоставляющим сервис с WebSocket интерфейсом.
//  События соединения передаются обработчику ModelAdapterService.IWebConnectionEventsHandler.
//
//
////////////////////////////////////////////////////////////////////////////////////

// Мы унаследуемся от WebSocketListener
public class WebSocketConnection extends WebSocketListener
{
    // -----------------------------------------------------------
    // Приватные члены
    private WebSocket mWebSocket; // Внутренняя реализация объекта подключения
    /**
     * The client is owned by this object. Its executor is shut down in onClosed(), so one instance
     * serves one connection only.
     */
    private OkHttpClient mClient; // HTTP клиент, через который открыто соединение

    private ModelAdapterService.IWebConnectionEventsHandler mEventListener;

    /**
     * Set only by onOpen for the current socket and cleared by onClosed(). Send refuses to write
     * until the handshake has succeeded.
     */
    private boolean mIsConnected; // Признак установленного соединения

    // -----------------------------------------------------------
    // Открытые члены

    // Создание готового соединения (замена Open)
    public WebSocketConnection(ModelAdapterService.IWebConnectionEventsHandler listener, String serverURL, int pingInterval_ms)
    {
        mEventListener = listener;

        // OkHttp sends pings at this period. A missing pong fails the connection, which then
        // arrives as onFailure.
        mClient = new OkHttpClient.Builder()
            .pingInterval(pingInterval_ms, TimeUnit.MILLISECONDS)
            .build();

        // The connection is opened asynchronously. The constructor returns before onOpen, so
        // IsConnected is false until then.
        Request request = new Request.Builder().url(serverURL).build();
        // Ждём ответ или ошибку от веб сервиса.
        mWebSocket = mClient.newWebSocket(request, this);
    }

    // Закрыть соединение с сервером
    public void Close()
    {
        String reason = "Module close";
        if (mWebSocket != null)
        {
            // 1000 is the WebSocket normal-closure code.
            mWebSocket.close(1000, reason);
        }
        // References are dropped at once, so later OkHttp callbacks for this socket no longer
        // match mWebSocket and the listener hears nothing about a local Close.
        onClosed();
    }

    // Обнулить все ссылки
    private void onClosed()
    {
        if (mWebSocket != null)
        {
            mWebSocket = null;
        }
        if (mClient != null)
        {
            // Shutting down the executor lets the client's threads finish. It does not cancel work
            // already running.
            mClient.dispatcher().executorService().shutdown();
            mClient = null;
        }
        mIsConnected = false;
    }

    // Проверка соединения
    public boolean IsConnected()
    {
        return (mWebSocket != null && mIsConnected);
    }

    // Функция отправки данных серверу
    public boolean Send(String message)
    {
        if (IsConnected())
        {
            mWebSocket.send(message);
            return true;
        }
        else
        {
            return false;
        }
    }

    // Методы интерфейса WebSocketListener
    @Override // The connection to the web server was successful!
    public void onOpen(WebSocket webSocket, Response response)
    {
        // Callbacks from a socket that was replaced or closed locally are ignored.
        if (mWebSocket == webSocket) // Только если именно наш сокет
        {
            mIsConnected = true; // * Выставляем подключено
            mEventListener.onOpened("Opened: " + response.toString());
        }
    }

    @Override // Text message
    public void onMessage(WebSocket webSocket, String text)
    {
        if (mWebSocket == webSocket) // Только если именно наш сокет
        {
            // Тут посылаем на обработку данные
            mEventListener.onMessage(text);
        }
    }

    @Override // Binary message
    public void onMessage(WebSocket webSocket, ByteString bytes)
    {
        if (mWebSocket == webSocket) // Только если именно наш сокет
        {
            // Тут посылаем на обработку данные
            mEventListener.onMessage(bytes.toByteArray());
        }
    }

    // Connection is closing
    @Override
    public void onClosing(WebSocket webSocket, int code, String reason)
    {
        // This answers the server's close frame with the same code to complete the close
        // handshake, after which onClosed follows.
        webSocket.close(code, reason);
    }

    // Connection closed
    @Override
    public void onClosed(WebSocket webSocket, int code, String reason)
    {
        if (mWebSocket == webSocket) // Только если именно наш сокет
        {
            onClosed(); // * По мнению OKHTTP уже закрыто
            mEventListener.onClosed("Closed: " + code + " " + reason);
        }
    }

    // Connection failure
    @Override
    public void onFailure(WebSocket webSocket, Throwable t, Response response)
    {
        if (mWebSocket == webSocket) // Только если именно наш сокет
        {
            onClosed(); // * По мнению OKHTTP уже закрыто

            String msg = "Failure: " + t.getLocalizedMessage();
            if (response != null)
            {
                msg += "\n" + response.toString();
            }
            mEventListener.onFailure(msg);
        }
    }
}
