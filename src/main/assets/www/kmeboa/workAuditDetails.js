// 工作审批详情：表单、办理意见和附件（下载后打开）；当前处理人填写意见后发送给下一步处理人，或办结
var ACCESS_KEY = 'YOUR_APP_CLIENT_ACCESS_SERVER_KEY';
// 与 strings.xml 的 server_download_work_audit_data_handler 相同
var DATA_HANDLER = '/MobileClientAjaxServices/DownloadWorkAuditDataHandler.ashx';

var query = new URLSearchParams(location.search);
var workId = query.get('workId'), uid = query.get('uid');
var work = null, nextIds = '';

function $(id) { return document.getElementById(id); }

function tip(text) { $('tip').textContent = text; }

function exec(service, action, args) {
    return new Promise(function (resolve, reject) {
        cordova.exec(resolve, reject, service, action, args || []);
    });
}

function line(parent, tag, text) {
    var el = document.createElement(tag);
    el.textContent = text;
    parent.appendChild(el);
    return el;
}

document.addEventListener('deviceready', function () {
    exec('ConfigHelper', 'getServerWebRoot').then(load);
}, false);

// 本人的全部工作（viewType 4）中的这一项
function load(serverRoot) {
    var xhr = new XMLHttpRequest();
    xhr.open('POST', serverRoot + DATA_HANDLER + '?key=' + ACCESS_KEY + '&uid=' + uid + '&viewType=4&pgi=1&workId=' + workId);
    var body = new FormData();
    body.append('downWorkAuditDataParam', JSON.stringify([{ viewType: '4', condition: '' }]));
    xhr.onload = function () {
        var reply = JSON.parse(xhr.responseText);
        work = reply.Result ? reply.MyWorkAuditList[0] : null;
        if (!work) return tip('工作审批不存在');
        $('workName').textContent = work.WorkName;
        $('info').textContent = '发起人：' + work.AddUserName + '　' + work.AddTime + '　当前步骤：' + work.StepName
            + '　当前状态：' + work.WorkStateName;
        $('content').textContent = work.Content;
        work.Opinions.forEach(function (o) {
            line($('opinions'), 'div', o.UserName + '（' + o.Time + '）：' + o.Opinion).className = 'opinion';
        });
        work.Attachs.forEach(showAttach);
        $('handle').style.display = work.CanHandle ? '' : 'none';
    };
    xhr.onerror = function () { tip('无法连接服务器'); };
    xhr.send(body);
}

// 附件下载到 缓存目录/Download/文件名，已下载的直接打开
function showAttach(attach) {
    var file = attach.Url.substring(attach.Url.lastIndexOf('/') + 1), dot = file.lastIndexOf('.');
    var ext = file.substring(dot + 1);
    var link = line($('attachs'), 'a', attach.Name);
    link.href = 'javascript:;';
    exec('ConfigHelper', 'getWorkAuditFileParam', ['', file.substring(0, dot), ext]).then(function (local) {
        link.onclick = function () {
            exec('myActivity', 'downloadWorkAuditAttach', [attach.Url, local.fileLocalUrl, ext]).then(null, tip);
        };
    });
}

$('choose').onclick = function () {
    exec('myActivity', 'chooseSendWorkPerson', [nextIds, '', 'all']).then(function (r) {
        nextIds = r.choosePersonIds;
        $('nextNames').textContent = r.choosePersonNames;
    });
};

$('send').onclick = function () {
    if (!nextIds) return tip('请选择下一步处理人');
    save('send', nextIds, workId);
};

// 办结时通知发起人
$('finish').onclick = function () {
    save('finish', String(work.AddUserId), workId + '#办结了您发起的工作审批。');
};

// 保存后通知，插件随即关闭本页并交回列表
function save(action, notifyIds, notifyWorkId) {
    var form = { WorkId: workId, Action: action, Opinion: $('opinion').value, NextUserIds: nextIds };
    exec('myActivity', 'saveWorkForm', [JSON.stringify(form)]).then(function (r) {
        if (!r.success) return tip(r.errorInfo || '保存失败');
        exec('myActivity', 'sendWorkNotify', [notifyIds, notifyWorkId, true]);
    });
}
