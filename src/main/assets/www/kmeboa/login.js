// 登录页：用户名密码登录（记住密码、自动登录）、刷脸登录、钉钉登录、云OA扫码绑定单位
var ACCESS_KEY = 'YOUR_APP_CLIENT_ACCESS_SERVER_KEY';
// 与 strings.xml 的 server_user_login_handler 相同
var LOGIN_HANDLER = '/MobileClientAjaxServices/UserLoginHandler.ashx';
var DINGTALK_APP_ID = 'YOUR_DINGTALK_APP_ID';

var serverRoot = '', deviceId = '', version = '';

function $(id) { return document.getElementById(id); }

function tip(text) { $('tip').textContent = text; }

function exec(service, action, args) {
    return new Promise(function (resolve, reject) {
        cordova.exec(resolve, reject, service, action, args || []);
    });
}

document.addEventListener('deviceready', function () {
    var config = ['getServerWebRoot', 'getCurrentDeviceId', 'getCurrentAppVersionName', 'getSavePwdSign',
        'getAutoLoginSign', 'getLastLoginUser', 'getNeedAutoLogin', 'getFaceLoginEnabled'];
    Promise.all(config.map(function (action) { return exec('ConfigHelper', action); })).then(function (v) {
        serverRoot = v[0]; deviceId = v[1]; version = v[2];
        $('savePwd').checked = v[3] === 'true';
        $('autoLogin').checked = v[4] === 'true';
        var last = v[5] ? JSON.parse(v[5])[0] : null;
        if (last) {
            $('loginName').value = last.U_LOGINNAME || '';
            if ($('savePwd').checked) $('password').value = last.PASSWORD || '';
        }
        $('faceLogin').style.display = v[7] ? '' : 'none';
        // 云OA：服务器地址来自扫码绑定的单位
        $('bindUnit').style.display = serverRoot && !localStorage.getItem('orgId') ? 'none' : '';
        // 刷脸登录的结果经 SendSignalRMessage 送回
        cordova.exec(onNativeMessage, null, 'SendSignalRMessage', 'sendSignalRMessage', []);
        if (last && ($('autoLogin').checked || v[6])) login();
    });
}, false);

function login(authParam) {
    var name = $('loginName').value.trim(), password = $('password').value;
    if (!authParam && !name) return tip('请输入用户名');
    if (!authParam && !password) return tip('请输入密码');
    tip('正在登录...');
    var xhr = new XMLHttpRequest();
    xhr.open('POST', serverRoot + LOGIN_HANDLER + '?key=' + ACCESS_KEY + '&deviceid=' + deviceId + '&ver=' + version
        + '&orgid=' + (localStorage.getItem('orgId') || ''));
    xhr.setRequestHeader('Content-Type', 'application/x-www-form-urlencoded');
    xhr.onload = function () {
        var reply = JSON.parse(xhr.responseText);
        if (!reply.Result) return tip(reply.ErrorMsg || '登录失败');
        reply.UserInfo.PASSWORD = password;
        saveLogin(reply.UserInfo);
    };
    xhr.onerror = function () { tip('无法连接服务器'); };
    xhr.send(new URLSearchParams(authParam || { loginName: name, password: password }).toString());
}

// 保存登录结果，打开原生主界面
function saveLogin(user) {
    exec('ConfigHelper', 'setSavePwdSign', [String($('savePwd').checked)]).then(function () {
        return exec('ConfigHelper', 'setAutoLoginSign', [String($('autoLogin').checked)]);
    }).then(function () {
        return exec('ConfigHelper', 'setLastLoginUser', [JSON.stringify([user])]);
    }).then(function () {
        return exec('ConfigHelper', 'setCurrentUserLoginStatus', [true]);
    }).then(function () {
        tip('');
        return exec('myActivity', 'callActivity', ['net.pelvonia.android.main.AppMainFrame']);
    });
}

function onNativeMessage(msg) {
    if (msg && msg.MsgContentType === 9) {
        var user = JSON.parse(msg.Result);
        user.ISFACELOGIN = true;
        saveLogin(user);
    }
}

$('login').onclick = function () { login(); };

$('autoLogin').onchange = function () { if (this.checked) $('savePwd').checked = true; };

$('faceLogin').onclick = function () { exec('ConfigHelper', 'loginByFace'); };

$('dingLogin').onclick = function () {
    exec('DingTalkAuth', 'authLogin', [{ appId: DINGTALK_APP_ID, redirectUri: serverRoot + LOGIN_HANDLER }]).then(function (r) {
        login({ authCode: r.authCode, state: r.state });
    }, tip);
};

$('bindUnit').onclick = function () {
    exec('myActivity', 'callActivity', ['net.pelvonia.android.main.ScanKmebCloudOAQrCode']).then(function (text) {
        var r = JSON.parse(text);
        if (!r.Result) return;
        serverRoot = r.ServerWebRoot;
        localStorage.setItem('orgId', r.OrgId);
        $('unitName').textContent = r.UnitName;
    });
};
